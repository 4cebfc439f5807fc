#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform samplerExternalOES sTexture;
uniform sampler2D yTexture;
uniform sampler2D uTexture;
uniform sampler2D vTexture;
uniform sampler2D centerTexture;
uniform sampler2D lutTexture;
uniform int isYuv;
uniform float brightness;
uniform float contrast;
uniform float exposure;
uniform float sharpen;
uniform int showMode;      // 0 RGB, 1 R, 2 G, 3 B, 4 gray
uniform int pseudoColor;   // 0 off
uniform float lineFrame;   // 0 off, else the frame's size as a part of the picture
uniform int centerMark;
uniform int useLut;        // 512x512, 8x8 tiles of 64x64: x red, y green, tile blue
uniform vec2 texelSize;
uniform vec2 viewSize;
in vec2 vTexCoor;
out vec4 fragColor;

vec3 source(vec2 uv) {
    if (isYuv == 1) {
        float y = texture(yTexture, uv).r;
        float u = texture(uTexture, uv).r - 0.5;
        float v = texture(vTexture, uv).r - 0.5;
        return vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u);
    }
    return texture(sTexture, uv).rgb;
}

vec3 lut(vec3 c) {
    float b = c.b * 63.0;
    vec2 t1 = vec2(mod(floor(b), 8.0), floor(floor(b) / 8.0));
    vec2 t2 = vec2(mod(ceil(b), 8.0), floor(ceil(b) / 8.0));
    vec2 p = 0.5 / 512.0 + (63.0 / 512.0) * c.rg;
    return mix(texture(lutTexture, t1 * 0.125 + p).rgb, texture(lutTexture, t2 * 0.125 + p).rgb, fract(b));
}

void main() {
    vec3 c = source(vTexCoor);
    if (sharpen != 0.0) {
        vec3 n = source(vTexCoor + vec2(texelSize.x, 0.0)) + source(vTexCoor - vec2(texelSize.x, 0.0))
               + source(vTexCoor + vec2(0.0, texelSize.y)) + source(vTexCoor - vec2(0.0, texelSize.y));
        c += sharpen * (c - n * 0.25);
    }
    c = clamp((c * exp2(exposure) - 0.5) * contrast + 0.5 + brightness, 0.0, 1.0);
    if (useLut == 1) {
        c = lut(c);
    }
    float gray = dot(c, vec3(0.299, 0.587, 0.114));
    if (showMode >= 1 && showMode <= 3) {
        c = vec3(c[showMode - 1]);
    } else if (showMode == 4) {
        c = vec3(gray);
    }
    if (pseudoColor != 0) {
        c = clamp(vec3(1.5 - abs(4.0 * gray - 3.0), 1.5 - abs(4.0 * gray - 2.0), 1.5 - abs(4.0 * gray - 1.0)), 0.0, 1.0);
    }
    if (lineFrame > 0.0) {
        vec2 d = abs(vTexCoor - 0.5) * 2.0;
        vec2 px = 4.0 / viewSize;
        if ((abs(d.x - lineFrame) < px.x && d.y <= lineFrame) || (abs(d.y - lineFrame) < px.y && d.x <= lineFrame)) {
            c = vec3(1.0, 1.0, 0.0);
        }
    }
    if (centerMark == 1) {
        vec2 m = (vTexCoor - 0.5) * viewSize / 64.0 + 0.5;
        if (m.x >= 0.0 && m.x <= 1.0 && m.y >= 0.0 && m.y <= 1.0) {
            vec4 k = texture(centerTexture, m);
            c = mix(c, k.rgb, k.a);
        }
    }
    fragColor = vec4(c, 1.0);
}
