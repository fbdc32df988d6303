/*
 * Parses a color description and turns it into a Drawable. The input is either a bare hex string
 * or a JSON object with type, color, center and gradients. The result is a plain ColorDrawable, a
 * vertical or horizontal linear GradientDrawable, or a radial one centred at the parsed point. Hex
 * strings are normalised to ARGB ints, with six-digit values made fully opaque. getDrawableColor
 * reads the fields the JSON constructor fills, and falls back to a plain color whenever a gradient
 * type has no gradient entries.
 */
package com.fendavel.irisco.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplexColor {

    private int hexColor;
    private ComplexColorType colorType;
    private ArrayList<Integer> gradients;


    /**
     * Declaration order matters: each constant's value is its ordinal plus one, so PLAIN is 1
     * through RADIAL_GRADIENT 4, matching the 1-based type number read from JSON.
     */
    private enum ComplexColorType {
        PLAIN,
        VERTICAL_GRADIENT,
        HORIZONAL_GRADIENT,
        RADIAL_GRADIENT;

        private final int value;

        private ComplexColorType() {
            this.value = ordinal() + 1;
        }

        public int getValue() {
            return value;
        }
    }


    /**
     * Gradient centre as an "x,y" string, read only for radial gradients.
     */
    private String center;

    /**
     * Accepts a hex color, optionally prefixed with 0X or #; an 8-digit value has its
     * trailing alpha byte moved to the front.
     * @param hexStr
     */
    public ComplexColor(String hexStr) {
        // Every occurrence of "0X" and "#" is removed, not just a leading prefix.
        hexStr = hexStr.replaceAll("0X",  "" );
        hexStr = hexStr.replaceAll("#",  "" );
        if(hexStr.length() == 8){
            String alpha =  hexStr.substring(hexStr.length()-2,hexStr.length());
            String color = hexStr.substring(0,hexStr.length()-2);
            hexStr = alpha + color;
        }
        try{
            // A six-digit value is shifted by 0x1000000 so its alpha byte becomes FF: for
            // "FF0000", 0xFF0000 - 0x1000000 = -0x10000, which is 0xFFFF0000, opaque red.
            // Eight-digit values are already ARGB after the reorder, and the long-to-int cast
            // keeps their bits. On a parse error hexColor stays 0.
            hexColor = (int) Long.parseLong(hexStr, 16) - (hexStr.length() == 8 ? 0 : 0x1000000);
        } catch (NumberFormatException e){
            e.printStackTrace();
        }

    }

    public ComplexColor(JSONObject colorData) {
        if (colorData != null) {
            try {

                // JSON types are 1-based; subtracting one gives the enum index, and anything
                // outside the enum falls back to PLAIN.
                int type = colorData.getInt("type") - 1;
                if (type >= 0 && type < ComplexColorType.values().length)
                    colorType = ComplexColorType.values()[type];
                else
                    colorType = ComplexColorType.PLAIN;

                String color = colorData.getString("color");
                if (color != null) {
                    color = color.replaceAll("0X",  "" );
                    color = color.replaceAll("#",  "" );
                    // Same normalisation as the string constructor: RRGGBBAA becomes AARRGGBB
                    // before parsing.
                    if(color.length() == 8){
                        String alpha =  color.substring(color.length()-2,color.length());
                        String str = color.substring(0,color.length()-2);
                        color = alpha + str;
                    }
                    try{
                        hexColor = (int) Long.parseLong(color, 16) - (color.length() == 8 ? 0 : 0x1000000);
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }

                center = colorData.getString("center");

                if (colorData.has("gradients")) {
                    JSONArray array = colorData.getJSONArray("gradients");
                    if (array != null && array.length() > 0) {
                        gradients = new ArrayList<>();
                        for (int i = 0; i < array.length(); ++i) {
                            String gradient = array.getString(i);
                            // Null entries and entries of two characters or fewer are skipped. The
                            // rest lose their first two characters, and what remains gets the same
                            // 0x1000000 shift as a six-digit main color.
                            if (gradient != null && gradient.length() > 2) {
                                gradient = gradient.substring(2);
                                int gradientColor = (int) (Long.parseLong(gradient, 16) - 0x1000000);
                                gradients.add(gradientColor);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public Drawable getDrawableColor() {
        Drawable drawable = null;
        GradientDrawable gradientDrawable;
        int[] colors = null;
        // Linear gradients put the main color first and the gradient entries after it, running top
        // to bottom for vertical and left to right for horizontal.
        if (colorType == ComplexColorType.HORIZONAL_GRADIENT || colorType == ComplexColorType.VERTICAL_GRADIENT) {
            if (gradients == null || gradients.isEmpty()) {
                return new ColorDrawable(hexColor);
            }
            colors = new int[gradients.size() + 1];
            colors[0] = hexColor;
            int i = 1;
            for (int cl : gradients) {
                colors[i++] = cl;
            }

            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

            if (colorType == ComplexColorType.HORIZONAL_GRADIENT) {
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
            }
            gradientDrawable = new GradientDrawable(orientation,
                    colors);
            gradientDrawable.setCornerRadius(0f);
            drawable = gradientDrawable;
        } else if (colorType == ComplexColorType.PLAIN)
            return new ColorDrawable(hexColor);
        else if (colorType == ComplexColorType.RADIAL_GRADIENT) {
            if (gradients == null || gradients.isEmpty()) {
                return new ColorDrawable(hexColor);
            }
            // Radial gradients reverse the order: gradient entries come first and the main color
            // is the last stop, at the outer edge.
            colors = new int[gradients.size() + 1];

            int i = 0;
            for (int cl : gradients) {
                colors[i++] = cl;
            }
            colors[i] = hexColor;

            // Centre is "x,y" as two floats; any other shape leaves it at 0,0.
            String[] splitted = center.split(",");
            float x = 0, y = 0;
            if (splitted.length == 2) {
                x = Float.parseFloat(splitted[0]);
                y = Float.parseFloat(splitted[1]);
            }
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            // Radius is screen width divided by 2.4, e.g. 1080 px wide gives 450 px.
            gradientDrawable.setGradientRadius((RGColorMap.getInstance().getContext().getResources().getDisplayMetrics().widthPixels / 2.4f));
            gradientDrawable.setGradientCenter(x, y);
            drawable = gradientDrawable;
        }

        return drawable;
    }

    public ComplexColorType getColorType() {
        return colorType;
    }


    public void setColorType(ComplexColorType colorType) {
        this.colorType = colorType;
    }

    public int getColorTypeValue() {
        return colorType.getValue();
    }

    public int getHexColor() {
        return hexColor;
    }

    public void setHexColor(int hexColor) {
        this.hexColor = hexColor;
    }

    public ArrayList<Integer> getGradients() {
        return gradients;
    }

    public void setGradients(ArrayList<Integer> gradients) {
        this.gradients = gradients;
    }

    public String getCenter() {
        return center;
    }

    public void setCenter(String center) {
        this.center = center;
    }
}
