/*
 * Wraps the platform surround light service to set and read a color from four fixed codes. Each
 * call fetches the service from the stored context and checks that the device has the light,
 * logging and returning early if not; reads fall back to OFF.
 */
package tech.lanneren.system.lib;

import android.content.Context;
import android.util.Log;

public class SurroundLight {
    private Context mContext;
    private static final String TAG = "SurroundLight";
    public static final int OFF = 0x00;
    public static final int RED = 0x01;
    public static final int GREEN = 0x02;
    public static final int ORANGE = 0x03;
    public SurroundLight(Context context){
        mContext = context;
    }

    public void setColor(int color){
        android.hardware.SurroundLight surroundLight = (android.hardware.SurroundLight)mContext.getSystemService("surroundlight");
        if (!surroundLight.hasSurroundLight()) {
            Log.e(TAG, "No support SurroundLight service");
            return;
        } else if (color != OFF && color != RED && color !=GREEN  && color != ORANGE) {
            Log.e(TAG,"Invalid color");
            return;
        }
        surroundLight.setColor(color);
    }

    public int getColor(){
        android.hardware.SurroundLight surroundLight = (android.hardware.SurroundLight)mContext.getSystemService("surroundlight");
        if (!surroundLight.hasSurroundLight()) {
            Log.e(TAG, "No support SurroundLight service");
            return OFF;
        }

        try{
            // Make sure the service exposes getColor before calling it
            surroundLight.getClass().getDeclaredMethod("getColor");
            return surroundLight.getColor();
        }
        catch(Exception e){
            Log.e(TAG, "SurroundLight service no method getColor");
            return OFF;
        }

    }

}
