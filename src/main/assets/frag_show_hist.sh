#version 300 es
precision mediump float;
// 256x1 texture, one bin a texel, normalized to 0..1; bars grow from the bottom
uniform sampler2D sTexture;
in vec2 vTexCoor;
out vec4 fragColor;
void main() {
    float h = texture(sTexture, vec2(vTexCoor.x, 0.5)).r;
    fragColor = (1.0 - vTexCoor.y) <= h ? vec4(1.0) : vec4(0.0, 0.0, 0.0, 1.0);
}
