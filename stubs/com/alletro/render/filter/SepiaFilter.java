/*
 * Stand-in for the app's sepia GL effect, "1839" (id 45) (the app's GL renderer is not in the
 * project; see README): the classic sepia matrix.
 */
package com.alletro.render.filter;

import com.alletro.filter.TextureFilter;

public class SepiaFilter extends TextureFilter {

    public SepiaFilter(int inputFormat) {
        super(inputFormat);
    }

    public static boolean supports(int effectType) {
        return effectType == 45;
    }

    @Override
    public String outputAssignment() {
        return "    vec3 c = textureOrgColor.rgb;"
                + "    gl_FragColor = vec4(clamp(vec3(dot(c, vec3(0.393, 0.769, 0.189)),"
                + " dot(c, vec3(0.349, 0.686, 0.168)), dot(c, vec3(0.272, 0.534, 0.131))), 0.0, 1.0),"
                + " textureOrgColor.a);";
    }
}
