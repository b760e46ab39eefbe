/*
 * Produces fixed per-pixel color effects as GLSL text. The effect code given to the constructor
 * picks which helper functions buildFragmentShader appends to the base shader, and which body
 * outputAssignment returns to compute gl_FragColor from textureOrgColor. The two methods must
 * agree: bodies 103 and 104 call helpers (WSMax and WSMin, and for 104 also screen, RGBA2GRAY and
 * WS_DoOverlayPerChannel) that only buildFragmentShader defines. Every body keeps the input alpha.
 * An unlisted code yields the unchanged base shader and an empty body, and requiresExtraShader
 * gives callers a static test on four of the codes.
 */
package com.alletro.filter;

public class ColorEffectFilter extends TextureFilter
{
    /**
     * Effect code fixed at construction; the default 0 matches no case below, so it would yield an
     * empty body.
     */
    int     effectType = 0;

    /**
     * SlotID goes straight to TextureFilter; effectType_ is stored as given with no range check,
     * so unknown codes simply fall to the empty-body path.
     */
    public ColorEffectFilter(int SlotID, int effectType_) {
        super(SlotID);
        effectType = effectType_;
    }

    /**
     * Returns true only for 103, 104, 156 and 157, and false for every other value, including 0
     * and negatives. It is static and reads no instance state, so it can be asked before any
     * filter exists.
     */
    public static boolean requiresExtraShader(int effect)
    {
        boolean requires = false;
        // The four cases fall through to one assignment, and there is no default branch, so any
        // other value leaves requires false.
        switch(effect) {
            case 103:
            case 104:
            case 156:
            case 157:
                requires = true;
        }
        return requires;
    }

    /**
     * Appends GLSL helper definitions after the base shader so the body from outputAssignment can
     * call them. Code 104 gets six helpers, 103 gets only WSMax and WSMin, and every other code,
     * 156 and 157 included, gets the base shader unchanged. A new helper call in a body needs its
     * definition added here for the same code, or the GLSL will not compile.
     */
    @Override
    public String buildFragmentShader() {
        // screen returns 1-(1-base)(1-blend), so 0.5 screened with 0.5 gives 0.75;
        // WS_DoOverlayPerChannel multiplies twice below a base of 0.5 and screens twice at or
        // above it; RGBA2GRAY replaces rgb with its 0.299/0.587/0.114 weighted sum and keeps
        // alpha.
        if (104 == effectType)
            return super.buildFragmentShader() + "vec4 screen(vec4 base, vec4 blend)" +
                    "{" +
                    "    vec4 white = vec4(1.0);" +
                    "    vec4 result = white - ((white - blend) * (white - base));" +
                    "    return result;" +
                    "}" +
                    "vec4 DoOverlay(vec4 base, vec4 blend)" +
                    "{" +
                    "    vec4 result;" +
                    "    vec4 lumCoeff = vec4(0.0721, 0.7154, 0.2125, 0.0);" +
                    "    vec4 white = vec4(1.0, 1.0, 1.0, 1.0);" +
                    "    float luminance = dot(base, lumCoeff);" +
                    "    if (luminance < 0.45)" +
                    "        result = 2.0 * blend * base;" +
                    "    else if (luminance > 0.55)" +
                    "        result = white - 2.0 * (white - blend) * (white - base);" +
                    "    else {" +
                    "        vec4 result1 = 2.0 * blend * base;" +
                    "        vec4 result2 = white - 2.0 * (white - blend) * (white - base);" +
                    "        result = mix(result1, result2, (luminance - 0.45) * 10.0);" +
                    "    }" +
                    "    return result;" +
                    "}" +
                    "float WS_DoOverlayPerChannel(float baseVal, float blendVal)" +
                    "{" +
                    "    float result;" +
                    "    if(baseVal < 0.5){" +
                    "        result = 2.0 * baseVal * blendVal;" +
                    "    }" +
                    "    else" +
                    "        result = 1.0 - 2.0 * (1.0 - baseVal) * (1.0 - blendVal);" +
                    "    return result;" +
                    "}" +

                    "lowp float WSMax(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1>elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}" +
                    "lowp float WSMin(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1<elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}" +
                    "vec4 RGBA2GRAY(vec4 inRGBA)" +
                    "{" +
                    "    float gray = dot(inRGBA.rgb, vec3(0.299, 0.587, 0.114));" +
                    "    return vec4(vec3(gray, gray, gray), inRGBA.a);" +
                    "}";
        else if (103 == effectType)
            return super.buildFragmentShader()+
                    "lowp float WSMax(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1>elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}" +
                    "lowp float WSMin(lowp float elem1, lowp float elem2)" +
                    "{" +
                    "\tif(elem1<elem2)" +
                    "       return elem1;" +
                    "    return elem2;" +
                    "}";
        else return super.buildFragmentShader();
    }

    /**
     * Returns the GLSL body for the stored code. Each body reads the pixel from textureOrgColor,
     * which the body itself never declares, and writes gl_FragColor; codes 156 and 157 also read
     * textureCoordinate. The strings are joined without newlines, so every GLSL statement needs
     * its own semicolon.
     */
    @Override
    public String outputAssignment()
    {
        // Stays empty for any code without a case, so callers get an empty string, not null.
        String assignment = "";

        switch (effectType)
        {
            // Thresholds luminance: a pixel of (0.6, 0.5, 0.2) gives 0.1794 + 0.2935 + 0.0228 =
            // 0.4957, which is not above 0.5, so it becomes black; exactly 0.5 also goes black.
            case 12:
            {
                // bw
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    if(gray > 0.5)" +
                        "        gl_FragColor = vec4(1.0, 1.0, 1.0, tempColor.a);" +
                        "    else" +
                        "        gl_FragColor = vec4(0.0, 0.0, 0.0, tempColor.a);";
            }
            break;
            case 31:
            {
                // The tint pixel is constant, so cb, cr and the offsets are the same for every
                // fragment: cb ≈ -0.0722 and cr ≈ 0.0787 give addR ≈ 0.126, addG ≈ -0.036 and addB
                // ≈ -0.146. Each channel is gray plus its offset, with no clamp in the body, so
                // gray 0.5 becomes about (0.626, 0.464, 0.354).
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    vec4 pixel = vec4(.361, .2, .09, 1.0);" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    float cb = dot(pixel.rgb, vec3(-0.149, -0.29, 0.44));" +
                        "    float cr = dot(pixel.rgb, vec3(0.44, -0.369, -0.07));" +
                        "    float addB = 516.0 * cb / 255.0;" +
                        "    float addG = -(208.0 * cr + 100.0 * cb)/ 255.0;" +
                        "    float addR = 408.0 * cr / 255.0;" +
                        "    gl_FragColor = vec4(vec3(gray + addR, gray + addG, gray + addB), tempColor.a);";
            }
            break;
            case 32:
            {
                // Scales gray by a fixed color, so gray 0.5 gives about (0.48, 0.436, 0.351);
                // every factor is below 1, so no channel exceeds the gray value.
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    gl_FragColor = vec4(gray * vec3(0.961, 0.871, 0.702), tempColor.a);";
            }
            break;
            case 59:
            {
                // The curve keeps 0 at 0 and 1 at 1 while pushing values away from the middle:
                // 0.25 becomes 0.0625 + 0.049 = 0.1115 and 0.75 becomes 1.647 - 0.5625 - 0.196 =
                // 0.8885.
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    float gray = dot(tempColor.rgb, vec3(0.299, 0.587, 0.114));" +
                        "    if(gray < 0.5){" +
                        "        gray = gray * gray + 0.196 * gray;" +
                        "    }" +
                        "    else{" +
                        "        gray = 2.196 * gray - gray * gray - 0.196;" +
                        "    }" +
                        "    gl_FragColor = vec4(vec3(gray), tempColor.a);";
            }
            break;
            case 74:
            {
                // Each channel goes through its own polynomial and is then blended with its square
                // root, mix(temp, color, 0.3725) being 0.6275 of the root plus 0.3725 of the
                // curve. Black input lands on the constant terms (0.1123, 0.1518, 0.1492); for
                // red, sqrt(0.1123) ≈ 0.335 and the blend gives about 0.252, so blacks are lifted.
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    float originalAlpha = tempColor.a;" +
                        "    vec3 color = tempColor.rgb;" +
                        "    vec3 Square = color * color;" +
                        "    vec3 Cubic = Square * color;" +
                        "    color.r = 8.558 * Cubic.r * Square.r - 21.13 * Square.r * Square.r + 14.5 * Cubic.r - 0.8 * Square.r - 0.2486 * color.r + 0.1123;" +
                        "    color.g = -1.962 * Cubic.g + 3.456 * Square.g - 0.6664 * color.g + 0.1518;" +
                        "    color.b = -0.04515 * Cubic.b + 0.5487 * Square.b + 0.05156 * color.b + 0.1492;" +
                        "    vec3 temp = sqrt(color);" +
                        "    color = mix(temp, color, 0.3725);" +
                        "    gl_FragColor.rgb = color;" +
                        "    gl_FragColor.a = originalAlpha;";
            }
            break;
            case 103:
            {
                // Works in CMY (1 minus RGB) and adds three negative corrections. max, min and the
                // median mid come from WSMax/WSMin, and equal maxima take the red branch. The
                // first term scales by max - mid and has no branch for blue as largest; the second
                // scales by mid - min and, when green is smallest, changes only magenta; the third
                // uses a quarter of 1 - |max-0.5| - |min-0.5|. Example: (0.8, 0.5, 0.2) has cmy
                // (0.2, 0.5, 0.8) and weights 0.3, 0.3 and 0.4, summing to cmy (0.06, 0.204,
                // 0.3264), about (0.94, 0.796, 0.674) out.
                assignment = "vec4 inBGRA = textureOrgColor;" +
                        "vec4 color = inBGRA;" +
                        "vec3 white = vec3(1.0, 1.0, 1.0);" +
                        "float lim = 0.0;" +
                        "vec3 cmy = white - color.rgb;" +
                        "vec3 cmy1 = vec3(0.0,0.0,0.0);" +
                        "vec3 cmy2 = vec3(0.0,0.0,0.0);" +
                        "vec3 cmy3 = vec3(0.0,0.0,0.0);" +
                        "float max = WSMax(WSMax(color.r, color.g), color.b);" +
                        "float min = WSMin(WSMin(color.r, color.g), color.b);" +
                        "float mid = WSMax(WSMin(color.r, color.g), WSMin(WSMax(color.r, color.g), color.b));" +
                        "lim = max - mid;" +
                        "if(max == color.r){" +
                        "    cmy1.r = -cmy.r * lim;" +
                        "    cmy1.g = -cmy.g * lim * 0.64;" +
                        "    cmy1.b = -cmy.b * lim * 0.64;" +
                        "}" +
                        "else if(max == color.g){" +
                        "    cmy1.r = -cmy.r * lim;" +
                        "    cmy1.g = -cmy.g * lim;" +
                        "    cmy1.b = cmy.b * lim;" +
                        "}" +
                        "lim = mid - min;" +
                        "if (min == color.b){" +
                        "    cmy2.r = -cmy.r * lim;" +
                        "    cmy2.g = -cmy.g * lim;" +
                        "    cmy2.b = -cmy.b * lim;" +
                        "}" +
                        "else if(min == color.r){" +
                        "    cmy2.r = -cmy.r * lim;" +
                        "    cmy2.g = -cmy.g * lim;" +
                        "    cmy2.b = -cmy.b * lim;" +
                        "}" +
                        "else" +
                        "    cmy2.g = -cmy.g * lim;" +
                        "lim = 1.0 - abs(max - 0.5) - abs(min - 0.5);" +
                        "cmy3.r = -cmy.r * lim * 0.25;" +
                        "cmy3.g = -cmy.g * lim * 0.25;" +
                        "cmy3.b = -cmy.b * lim * 0.25;" +
                        "cmy = clamp(cmy + cmy1 + cmy2 + cmy3, 0.0, 1.0);" +
                        "gl_FragColor.rgb = white - cmy;" +
                        "gl_FragColor.a = inBGRA.a;";
            }
            break;
            case 104:
            {
                // Screens the pixel with its own gray value first, then applies CMY corrections
                // shaped like code 103 but with other weights, a branch for blue as largest, and a
                // green-smallest branch in place of the red one; when red is smallest only magenta
                // changes. The corrected color is then overlaid per channel, as base, onto the
                // constant (0.3725, 0.2392, 0.2157) screened with gray; for gray 0.5 that layer's
                // red is 1 - 0.6275 * 0.5 ≈ 0.686.
                assignment = "    vec4 inBGRA = textureOrgColor;" +

                        "    vec4 color = inBGRA;" +
                        "    vec4 gray = RGBA2GRAY(inBGRA);" +
                            // screen混合
                        "    color = screen(color, gray);" +


                        "    vec3 white = vec3(1.0, 1.0, 1.0);" +
                        "    float lim = 0.0;" +
                        "    vec3 cmy = white - color.rgb;" +
                        "    vec3 cmy1 = vec3(0.0,0.0,0.0);" +
                        "    vec3 cmy2 = vec3(0.0,0.0,0.0);" +
                        "    vec3 cmy3 = vec3(0.0,0.0,0.0);" +

                        "    float max = WSMax(WSMax(color.r, color.g), color.b);" +
                        "    float min = WSMin(WSMin(color.r, color.g), color.b);" +
                        "    float mid = WSMax(WSMin(color.r, color.g), WSMin(WSMax(color.r, color.g), color.b));" +

                        "    lim = max - mid;" +
                        "    if(max == color.r){" +
                        "        cmy1.r = -cmy.r * lim;" +
                        "        cmy1.g = -cmy.g * lim * 0.5;" +
                        "        cmy1.b = -cmy.b * lim * 0.25;" +
                        "    }" +
                        "    else if(max == color.b){" +
                        "        cmy1.r = -cmy.r * lim * 0.6;" +
                        "        cmy1.g = -cmy.g * lim * 0.25;" +
                        "        cmy1.b = cmy.b * lim * 0.25;" +
                        "    }" +
                        "    else if(max == color.g){" +
                        "        cmy1.r = -cmy.r * lim * 0.8;" +
                        "        cmy1.g = -cmy.g * lim * 0.1;" +
                        "        cmy1.b = cmy.b * lim;" +
                        "    }" +
                        "    lim = mid - min;" +
                        "    if (min == color.b){" +
                        "        cmy2.r = -cmy.r * lim * 0.75;" +
                        "        cmy2.g = cmy.g * lim * 0.08;" +
                        "        cmy2.b = cmy.b * lim * 0.08;" +
                        "    }" +
                        "    else if(min == color.g){" +
                        "        cmy2.r = -cmy.r * lim;" +
                        "        cmy2.g = -cmy.g * lim;" +
                        "        cmy2.b = -cmy.b * lim;" +
                        "    }" +
                        "    else" +
                        "        cmy2.g = -cmy.g * lim;" +

                        "    lim = 1.0 - abs(max - 0.5) - abs(min - 0.5);" +
                        "    cmy3.r = -cmy.r * lim * 0.25;" +
                        "    cmy3.g = -cmy.g * lim * 0.25;" +
                        "    cmy3.b = -cmy.b * lim * 0.25;" +

                        "    cmy = clamp(cmy + cmy1 + cmy2 + cmy3, 0.0, 1.0);" +
                        "    color.rgb = white - cmy;" +
                        "    vec4 temp = screen(vec4(0.3725, 0.2392, 0.2157, inBGRA.a), gray);" +
                        "    gl_FragColor.r = WS_DoOverlayPerChannel(color.r, temp.r);" +
                        "    gl_FragColor.g = WS_DoOverlayPerChannel(color.g, temp.g);" +
                        "    gl_FragColor.b = WS_DoOverlayPerChannel(color.b, temp.b);" +
                        "    gl_FragColor.a = inBGRA.a;";
            }
            break;
            case 134:
            {
                // mix with factor 1.5 extrapolates away from luminance, so a channel of 0.7 with
                // luminance 0.5 becomes 0.5 + 1.5 * 0.2 = 0.8, and values can leave 0..1. A sine
                // curve scaled by 250.8/255 follows, then adding blend - 1 shifts the channels by
                // about (-0.039, -0.051, -0.263) before each channel takes its own two-sine curve;
                // alpha is copied before the single vec4 write.
                assignment = "    vec4 tempColor = textureOrgColor;" +
                        "    vec4 color = vec4(1.0);" +
                        "    vec3 white = vec3(1.0);" +
                        "    vec3 blend = vec3(.9608, .949, .73725);" +
                        "    vec3 lumCoeff = vec3(.0721, .7154, .2125);" +
                        "    vec3 intensity = vec3(dot(tempColor.rgb, lumCoeff));" +
                        "    color.rgb = mix(intensity, tempColor.rgb, 1.5);" +
                        "    color.rgb = 250.8 * sin(1.413465 * color.rgb + 0.01569) / 255.0;" +
                        "    color.rgb = blend + color.rgb - white;" +
                        "    color.r = (261.6 * sin(1.47492 * color.r - 0.07164) + 20.8 * sin(5.06685 * color.r + 1.021)) / 255.0;" +
                        "    color.g = (609.1 * sin(1.44075 * color.g + 0.3198) + 410.1 * sin(1.662855 * color.g + 3.626)) / 255.0;" +
                        "    color.b = (2159.0 * sin(1.597575 * color.b + 0.9483) + 2076.0 * sin(1.65495 * color.b + 4.148)) / 255.0;" +
                        "    color.a = tempColor.a;" +
                        "    gl_FragColor = color;";
            }
            break;
            case 156:
            {
                // Averages the three channels, then fades by distance from the texture center
                // (0.5, 0.5). With dmax = sqrt(0.5) ≈ 0.707, the inner radius is 0.354 and the
                // outer 0.849: inside the inner radius the average is kept, past the outer it
                // becomes 0, and between them it is scaled by (sin((v - 0.5)π) + 1) / 2 with v =
                // (outer - d) / 0.495. At an edge midpoint d = 0.5 gives a factor of about 0.80;
                // at a corner d ≈ 0.707 gives about 0.19.
                assignment = "    vec4 tuneColor = textureOrgColor;" +
                        "    float originalA = tuneColor.a;" +
                        "    float average = (tuneColor.r + tuneColor.g + tuneColor.b) / 3.0;" +
                        // 边框效果
                        "    float cx = 0.5;    float cy = 0.5;" +
                        "    float dmax = 0.5;    float dnow = 0.5;" +
                        "    dmax = sqrt(dmax);" +
                        "    float fInRate  = 0.5;    float fOutRate = 1.2;" +

                        "    float dinr = dmax*fInRate;" +
                        "    float dr = dmax*(fOutRate - fInRate);" +
                        "    float doutr = dr + dinr;" +
                        "    dnow = (textureCoordinate.x-cx)*(textureCoordinate.x-cx) + (textureCoordinate.y-cy)*(textureCoordinate.y-cy);" +
                        "    dnow = sqrt(dnow);" +
                        "    if (dnow >= doutr)" +
                        "        average = average = average = 0.0;" +
                        "    else if (dnow > dinr && (doutr - dnow)<dr){" +
                        "        float val0 = (doutr - dnow)/dr;" +
                        "        float val1 = sin((val0 - 0.5)*3.1415926);" +
                        "        val0 = (val1 + 1.0)*0.5;" +
                        "        average = average*val0;" +
                        "    }" +
                        "    gl_FragColor.rgb = vec3(average);" +
                        "    gl_FragColor.a = originalA;";
            }
            break;
            case 157:
            {
                // Moves each channel 70% toward the channel average, screens it with about (0.260,
                // 0.197, 0.0055), then applies the same center fade as code 156 to rgb only. A red
                // of 0.8 with average 0.5 becomes 0.59, then 1 - 0.41 * 0.740 ≈ 0.697. The
                // desaturation also mixes alpha, which is why the original alpha is saved first
                // and written back last.
                assignment = "    vec4 tuneColor = textureOrgColor;" +
                        "    float originalA = tuneColor.a;" +
                        "    float deSaturateVal = 0.7;" +
                        "    float average = (tuneColor.r + tuneColor.g + tuneColor.b) / 3.0;" +
                        "    tuneColor = vec4(average) * deSaturateVal + tuneColor * (1.0 - deSaturateVal);" +
                        "    vec4 mergeVal = vec4(141.0*0.47/255.0, 107.0*0.47/255.0, 3.0*0.47/255.0, 0.0);" +
                        "    tuneColor = 1.0 - (1.0 - tuneColor) * (1.0 - mergeVal);" +
                        // 边框效果
                        "    float cx = 0.5;    float cy = 0.5;" +
                        "    float dmax = 0.5;    float dnow = 0.5;" +
                        "    dmax = sqrt(dmax);" +
                        "    float fInRate  = 0.5;    float fOutRate = 1.2;" +

                        "    float dinr = dmax*fInRate;" +
                        "    float dr = dmax*(fOutRate - fInRate);" +
                        "    float doutr = dr + dinr;" +
                        "    dnow = (textureCoordinate.x-cx)*(textureCoordinate.x-cx) + (textureCoordinate.y-cy)*(textureCoordinate.y-cy);" +
                        "    dnow = sqrt(dnow);" +
                        "    if (dnow >= doutr)" +
                        "        tuneColor.r = tuneColor.g = tuneColor.b = 0.0;" +
                        "    else if (dnow > dinr && (doutr - dnow)<dr){" +
                        "        float val0 = (doutr - dnow)/dr;" +
                        "        float val1 = sin((val0 - 0.5)*3.1415926);" +
                        "        val0 = (val1 + 1.0)*0.5;" +
                        "        tuneColor.r = tuneColor.r*val0;" +
                        "        tuneColor.g = tuneColor.g*val0;" +
                        "        tuneColor.b = tuneColor.b*val0;" +
                        "    }" +
                        "    gl_FragColor = tuneColor;" +
                        "    gl_FragColor.a = originalA;";
            }
            break;
        }

        return assignment;
    }
}
