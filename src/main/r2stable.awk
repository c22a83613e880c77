# Turns the hand-written R.java into aapt2's --stable-ids file, so every resource keeps the id R.java gives it.
/public static final class [A-Za-z]+ *\{/ { match($0, /class [A-Za-z]+/); type = substr($0, RSTART + 6, RLENGTH - 6); next }
type != "" && type != "styleable" && /public static final int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
  match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
  match($0, /= *(0x[0-9a-fA-F]+|[0-9]+)/); v = substr($0, RSTART + 1, RLENGTH - 1); gsub(/ /, "", v)
  if (v !~ /^0x/) v = sprintf("0x%08x", v)
  printf "%s:%s/%s = %s\n", pkg, type, name, v
}
