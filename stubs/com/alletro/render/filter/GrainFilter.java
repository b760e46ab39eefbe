/*
 * Stand-in for the app's film-grain GL effect (the app's GL renderer is not in the project; see
 * README): old movie (44) and 70s (47) are toned and get a per-pixel grain.
 */
package com.alletro.render.filter;

import com.alletro.filter.TextureFilter;

public class GrainFilter extends TextureFilter {
    private final int effectType;

    public GrainFilter(int effectType, int inputFormat) {
        super(inputFormat);
        this.effectType = effectType;
    }

    public static boolean supports(int effectType) {
        return effectType == 44 || effectType == 47;
    }

    @Override
    public String outputAssignment() {
        String tone = effectType == 44
                ? "    vec3 toned = vec3(gray) * vec3(1.0, 0.9, 0.75);"
                : "    vec3 toned = mix(vec3(gray), textureOrgColor.rgb, 0.6) * vec3(1.08, 0.98, 0.82);";
        return "    float gray = dot(textureOrgColor.rgb, vec3(0.299, 0.587, 0.114));"
                + tone
                + "    float grain = fract(sin(dot(textureCoordinate, vec2(12.9898, 78.233))) * 43758.5453) - 0.5;"
                + "    gl_FragColor = vec4(clamp(toned + grain * 0.12, 0.0, 1.0), textureOrgColor.a);";
    }
}
