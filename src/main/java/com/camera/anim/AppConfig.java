/*
 * Holds app-wide static settings: a load flag, an app key, and a list of two app names that the
 * static block fills once when the class loads. It also holds a lookup that turns a numeric model
 * code into a display label.
 */
package com.camera.anim;

import java.util.ArrayList;

public class AppConfig {
    public static boolean loaded=false;
    public static String appKey="YOUR_APP_KEY"; 
    public static final ArrayList appNames=new ArrayList<String>();
    static 
    {
        appNames.add("Panorama");
        appNames.add("MileRo");
    }
    public static class ModelNames
    {
        /**
         * Codes 0 to 9 and 16 have labels. Any other code, such as 10 or -1, matches no case and
         * keeps the initial "Unknown".
         */
        public static String getModelName(int model)
        {
            String s="Unknown";
            switch(model)
            {
                case 0:
                    s="Effect Model";
                    break;
                case 1:
                    s="Panorama Model";
                    break;   
                case 2:
                    s="Decolor Model";
                    break;
                case 3:
                    s="Auto Model";
                    break;
                case 4:
                    s="Time Model"; 
                    break;
                case 5:
                    s="Tiltshift Model";
                    break;
                case 6:
                    s="Steady Model";
                    break;
                case 7:
                    s="Smile Model";
                    break;
                case 8:
                    s="Touch Model"; 
                    break;
                case 9:
                    s="MultiGrid Model";
                    break;
                case 16:
                    s="Fragment Model";
                    break;
            }
           return s;
        }
    }
}
