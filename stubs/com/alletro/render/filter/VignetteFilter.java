/*
 * Stand-in for the app's black-and-white vignette GL effect, id 98 (the app's GL renderer is not
 * in the project; see README): gray, darkened toward the corners.
 */
package com.alletro.render.filter;

import com.alletro.filter.TextureFilter;

public class VignetteFilter extends TextureFilter {

    public VignetteFilter(int inputFormat) {
        super(inputFormat);
    }

    public static boolean supports(int effectType) {
        return effectType == 98;
    }

    @Override
    public String outputAssignment() {
        return "    float gray = dot(textureOrgColor.rgb, vec3(0.299, 0.587, 0.114));"
                + "    float dist = distance(textureCoordinate, vec2(0.5, 0.5));"
                + "    float shade = 1.0 - smoothstep(0.35, 0.75, dist);"
                + "    gl_FragColor = vec4(vec3(gray * shade), textureOrgColor.a);";
    }
}
