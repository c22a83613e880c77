#version 300 es
precision mediump float;
in vec2 texCoord;
uniform sampler2D rgbTexture;
out vec4 fragColor;
void main() {
    fragColor = vec4(texture(rgbTexture, texCoord).rgb, 1.0);
}
