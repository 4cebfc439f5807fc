#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
// s is the angle around the fisheye circle, t runs from its rim (0) to its centre (1);
// centre and radius are normalized by the source size, pramK holds the radial polynomial k0..k4
uniform samplerExternalOES sTexture;
uniform mat3 pramK;
uniform float centerX;
uniform float centerY;
uniform float radius;
in vec2 vTexCoor;
out vec4 fragColor;
void main() {
    float x = 1.0 - vTexCoor.y;
    float r = radius * x * (pramK[0][0] + x * (pramK[0][1] + x * (pramK[0][2] + x * (pramK[1][0] + x * pramK[1][1]))));
    float a = vTexCoor.x * 6.2831853;
    fragColor = texture(sTexture, vec2(centerX + r * cos(a), centerY + r * sin(a)));
}
