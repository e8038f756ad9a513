/*
 * Runs the game loop for a Nokia full-screen canvas. A java.util.Timer calls onTick about every 31
 * ms on the timer's thread, which updates the current Screen and manages the backlight. Key and
 * paint callbacks from the UI thread are forwarded to that same screen. setScreen swaps the active
 * screen and flags it for a full redraw. Key callbacks refresh lastInputTime, which onTick reads
 * to time the backlight. Exceptions thrown by a screen are printed and swallowed, so neither
 * thread stops.
 */
package JalraTo;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public class FrameClock extends FullCanvas {
	Screen currentScreen = null;
	
	protected Timer timer = new Timer();
	private static final int TICK_MS = 31;
	
	// public global state members
	public static long previousTick;
	public static long lastLightTick;
	public static long currentTick;
	
	public static long lastInputTime;
	private static boolean lightsOn=false;
	
	public FrameClock() {		
		// Fixed-delay schedule: each tick starts 31 ms after the previous one ends, so a slow
		// update stretches the interval rather than queuing ticks.
		timer.schedule( new TickTask(this), 0, TICK_MS);
		previousTick = 0;
		lastInputTime = System.currentTimeMillis();
	}
	
	public void setScreen(Screen screen) {
		currentScreen = screen;
		// The flag makes the screen repaint its whole background on the next paint, not only the
		// parts that change.
		screen.needsRedraw = true;
		
		repaint();
	}
	
	public void keyPressed(int keyCode) {
		lastInputTime = System.currentTimeMillis();
		
		try {
			// handleKey runs on the UI event thread while update runs on the timer thread, so a
			// screen is reached from both.
			if (currentScreen != null) currentScreen.handleKey(keyCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void keyReleased(int keyCode) {
		lastInputTime = System.currentTimeMillis();
		
		try {
			if (currentScreen != null) currentScreen.handleKeyRelease(keyCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    	
	public void paint(Graphics gr) {
		try { 		
			if (currentScreen != null) currentScreen.paint(gr);
						
	        Game.running = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void onTick() {
		try {
			currentTick = System.currentTimeMillis();
		
			if (currentScreen != null) currentScreen.update();
			
			// backlight off after a minute without input, otherwise keep it on
			if (currentTick > lastInputTime + 60000) {
				if (lightsOn) DeviceControl.setLights(0, 0);
				lightsOn=false;
			} else if (currentTick >= lastLightTick + 1000) {
				lastLightTick = currentTick;
				DeviceControl.setLights(0, 100);
				lightsOn = true;
			}
			
			previousTick = currentTick;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static class TickTask extends TimerTask {
		private final FrameClock outer;
		
		public TickTask(FrameClock outer_) {
			outer = outer_;
		}
		
		public void run() {			
			outer.onTick();
		}		
	}	
}
