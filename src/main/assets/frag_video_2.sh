#version 300 es
precision mediump float;
// fallback without samplerExternalOES: a plain 2D texture
uniform sampler2D sTexture;
in vec2 vTexCoor;
out vec4 fragColor;
void main() {
    fragColor = texture(sTexture, vTexCoor);
}
