package android.hardware;

/**
 * Stand-in for the Lanneren "surroundlight" system service, which only the Lanneren firmware has:
 * it keeps the colour it is given.
 */
public class SurroundLight {

    private int color;

    public boolean hasSurroundLight() {
        return true;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
