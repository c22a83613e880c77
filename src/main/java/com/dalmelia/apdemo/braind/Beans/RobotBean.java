/*
 * Plain data holder for one robot: public mutable fields filled by the constructor, read through
 * getters, with isSelected changed only through setSelected.
 */
package com.dalmelia.apdemo.braind.Beans;

/**
 * A robot found on the network; one robot per IP (equals and hashCode use the IP only).
 */
public class RobotBean {
    /**
     * Hash-based collections key on ip, so changing it after the bean is in a HashSet or is a
     * HashMap key leaves it under the wrong hash.
     */
    public String ip;
    /** 0 free, 1 in use */
    public int status;
    public String version;
    public String name;
    public int type;
    public boolean isSelected;

    public RobotBean(String ip, int status, String version, String name, int type) {
        this.ip = ip;
        this.status = status;
        this.version = version;
        this.name = name;
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RobotBean)) {
            return false;
        }
        RobotBean other = (RobotBean) o;
        // Two null IPs count as equal, and hashCode gives null 0, so equals and hashCode stay
        // consistent.
        return ip == null ? other.ip == null : ip.equals(other.ip);
    }

    @Override
    public int hashCode() {
        return ip == null ? 0 : ip.hashCode();
    }

    @Override
    public String toString() {
        return "RobotBean{" + ip + ", " + name + ", type=" + type + ", status=" + status + ", " + version + "}";
    }
}
