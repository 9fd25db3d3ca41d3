package com.zaltano.tdm.devicecontrol.led;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class SicpLedController implements LedController {
	private static final String ip = "127.0.0.1";
	private static final int port = 5000;
	/**
	 * The cache starts at white with state 1, so a first request for (255, 255, 255) with state 1
	 * is skipped as unchanged.
	 */
	private static float currentR = 255.0f, currentG = 255.0f, currentB = 255.0f, currentState = 1.0f;
	
	private static SicpLedController instance = null;

	public static SicpLedController getInstance() {
		if (instance == null) {
			instance = new SicpLedController();
		}
		
		return instance;
	}

    @Override
	public boolean supportsFullColor() {
		return true;
	}
	
	private SicpLedController() {
	}

	@Override
	public void setColor(int r, int g, int b) {
        setColor(r, g, b, 1);
	}

	@Override
	public void setRed() {
        Color color = new Color(255, 0, 0, 1);
		new SetColorTask().execute(color);
	}

	@Override
	public void setGreen() {
        Color color = new Color(0, 255, 0, 1);
		new SetColorTask().execute(color);
	}


    /**
     * State 1 turns the LED on with the given colour; turnOff passes state 0, which is sent as the
     * power byte 0.
     */
    private void setColor(int r, int g, int b, int state) {
        Color color = new Color(r, g, b, state);
        new SetColorTask().execute(color);
    }

	@Override
	public void turnOff() {
        Log.i("TDMLOGGING", "SICP Turning off LED's");
        setColor(0, 0, 0, 0);
	}

	/**
	 * Skips unchanged colours. The cache is updated before sending; a failed send clears its
	 * state, so the next request for the same colour is sent again.
	 */
	private void setColorDirectly(int r, int g, int b, int state) {
		if (currentR != r || currentG != g || currentB != b || currentState != state) {
            Log.i("TDMLOGGING", String.format("SICP Setting status LED to colour (%d, %d, %d, %d).", r, g, b, state));
			currentR = r;
			currentG = g;
			currentB = b;
			currentState = state;
            
            // Last byte is an XOR checksum over the packet
            int code = 0xFFFB^(currentState > 0 ? 1:0);
		    
		    byte[] myByteArray = new byte[]{(byte) 0x09,(byte) 0x01,(byte) 0x00,(byte) 0xF3,(byte)(currentState > 0 ? 1:0),
					(byte) currentR,(byte) currentG,(byte) currentB,
					(byte) (code 	^ (byte) currentR ^ (byte) currentG ^ (byte) currentB)};
		    
			Socket sock = null;
	
			try {
			  sock = new Socket(ip, port);
			  // A service that never answers gives up the read after 1 s.
			  sock.setSoTimeout(1000);
			  OutputStream out = sock.getOutputStream();
			  BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			  
			  out.write(myByteArray);
			  out.flush();
			  
			  char[] response = new char[9];
			  // The reply of up to 9 characters is read but never checked; the read only waits for
			  // the service to answer.
			  in.read(response, 0, 9);
			  
			  out.close();
			  in.close();
			  sock.close();
			} catch (Exception e) {
				Log.e("TDMLogging", "SICP Led Controller could not connect to LED service on (set color)");
				// NaN never equals any int, so the next call fails the change test and resends
				// whatever colour is asked for.
				currentState = Float.NaN;
				if (sock != null && !sock.isClosed()) {
					try {
					    sock.close();
                    } catch (IOException e2) {
					    e2.printStackTrace();
                    }
				}
			} 
		}
	}
	
	private static class Color {
		int r, g, b, state;
		Color(int r, int g, int b, int state) {
			this.r = r;
			this.g = g;
			this.b = b;
			this.state = state;
		}
	}
	
	private static class SetColorTask extends AsyncTask<Color, Void, Void> {

		@Override
		protected Void doInBackground(Color... color) {
			getInstance().setColorDirectly(color[0].r, color[0].g, color[0].b, color[0].state);
			return null;
		}
	}
}
