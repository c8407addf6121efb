/*
 * Shows the start-up splash on a full-screen canvas, then hands over to the game. start loads the
 * images and launches a thread whose run loop advances a state machine about every 85 ms and
 * requests repaints, while paint draws the current state and increments frame, the counter run
 * compares against. State 0 shows a corner image and a star, 1 asks about sound and waits for a
 * key or tap, 2 plays the logo animation and optional MIDI, and 3 ends the loop, drops images and
 * the player, and calls initGame. The sound choice stays in the static useSound.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen extends Canvas implements Runnable {

	private Image[] logos; // [3]
    private Image star;
    private Image soundPrompt;
    private Image corner;
    private Image[] logoM; // [3]
    private Image title;
    private Image bg;
    private Player midi;
    private Thread thread;
    private int width;
    private int height;
    private int key;
    private boolean needSound;
    public static boolean useSound = false;
    private int subState;
    private int state;
    private boolean running;
    private int frame;
    /**
     * Centre x of the three logos, then the x of the title's left edge.
     */
    private int[] x = new int[] {47, 120, 190, 84};
    /**
     * One row per animation frame of sub-state 2, one column per logo: a value of 0 or more picks
     * a logoM image, -2 draws the plain logo 6 px lower, -3 at centre, -4 2 px higher, and -1
     * draws nothing.
     */
    private int[][] steps = new int[][] {{-1, -1, -1}, {-1, 0, -1}, {-1, -1, -1}, {-1, 0, 1}, {1, -1, 2}, {2, 0, 1}, {1, -1, 2}, {-1, -2, 0}, {0, -4, -1}, {-1, -3, 0}, {-2, -3, -1}, {-4, -3, 0}, {-3, -3, -1}, {-3, -3, -2}, {-3, -3, -3}};
    private int spacing = 3;
	private Game game;

    public final void start(int width, boolean portrait, Display display, Game listener) {
        
    	this.setFullScreenMode(true);
        this.game = listener;
        // needSound is set here, so state 0 moves on to the sound prompt.
        this.needSound = true;
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.running = true;

        // A failed load prints its message and leaves that image and the ones after it null.
        try {
        	this.logos = new Image[3];
            this.logos[0] = Image.createImage("/240/splogo.png");
            this.logos[1] = Image.createImage("/240/logo.png");
            this.logos[2] = Image.createImage("/240/cplogo.png");
            this.logoM = new Image[3];
            this.logoM[0] = Image.createImage("/240/logoM.png");
            this.logoM[1] = Image.createImage("/240/logoM0.png");
            this.logoM[2] = Image.createImage("/240/logoM1.png");
            this.title = Image.createImage("/240/str.png");
            this.star = Image.createImage("/240/star.png");
            this.soundPrompt = Image.createImage("/240/soundAsk.png");
            this.corner = Image.createImage("/etc/009.png");
            this.bg = Image.createImage("/240/bg.png");
            
        } catch (Exception ex) {

        	System.out.println("---------" + ex.getMessage());
        }

        display.setCurrent(this);
        this.thread = new Thread(this);
        this.thread.start();
    }

    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, this.width, this.height);
    }

    protected final void paint(Graphics g) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        
        switch (this.state) {
            case 0:
                this.clearScreen(g);
                // Anchor 17 centres the image horizontally at its top edge; anchor 3 centres it
                // both ways.
                g.drawImage(this.corner, this.width / 2, 30, 17);
                g.drawImage(this.star, this.width / 2, this.height / 2 + 20, 3);
                g.setClip(0, 0, this.width, this.height);
                break;
            case 1:
                this.clearScreen(g);
                g.drawImage(this.corner, this.width / 2, 30, 17);
                g.drawImage(this.star, this.width / 2, this.height / 2 + 20, 3);
                g.setClip(0, 0, this.width, this.height);
                // Anchor 36 puts the prompt's bottom-left corner at the screen's bottom-left.
                g.drawImage(this.soundPrompt, 0, this.height, 36);
                break;
            case 2:
                this.clearScreen(g);
                g.drawImage(this.bg, this.width / 2, this.height / 2, 3);
                switch (this.subState) {
            		case 0:
            		    g.drawImage(this.logos[1], this.x[0], this.height / 2, 3);
            		    g.drawImage(this.title, this.x[3], this.height / 2, 6);
            		    break;
            		case 1:
            		    // Logo and title slide down 3 px per painted frame, from 0 to 6 px by
            		    // frame 2.
            		    g.drawImage(this.logos[1], this.x[0], this.height / 2 + this.spacing * this.frame, 3);
            		    g.drawImage(this.title, this.x[3], this.height / 2 + this.spacing * this.frame, 6);
            		    break;
            		case 2:
            		    // An extra paint before run's next tick can take frame past the last step;
            		    // the last step then stays up until run moves on.
            		    this.frame = Math.min(this.frame, this.steps.length - 1);
            		    for (int i = 0; i < 3; i++) {
                            if (this.steps[this.frame][i] >= 0) {
                                g.drawImage(this.logoM[this.steps[this.frame][i]], this.x[i], this.height / 2, 3);
                            } else if (this.steps[this.frame][i] == -2) {
                            	g.drawImage(this.logos[i], this.x[i], this.height / 2 + (this.spacing << 1), 3);
                            } else if (this.steps[this.frame][i] == -3) {
                                g.drawImage(this.logos[i], this.x[i], this.height / 2, 3);
                            } else if (this.steps[this.frame][i] == -4) {
                                g.drawImage(this.logos[i], this.x[i], this.height / 2 - 2, 3);
                           }
                        }
            		    break;
            		case 3:
            		    // After the animation all three plain logos sit at rest.
            		    for (int i = 0; i < 3; i++) {
            		    	g.drawImage(this.logos[i], this.x[i], this.height / 2, 3);
            		    }
            }
        }
        // frame advances once per paint, so every threshold in run counts painted frames. run
        // tests with >=, so an extra paint between two ticks cannot skip a threshold.
        this.frame++;
    }

    public final void keyPressed(int i) {
        this.key = i;
    }

    /**
     * Taps in the bottom strip near the left or right edge act as the keys that choose sound on or
     * off in state 1.
     */
    public final void pointerReleased(int x, int y) {
        if (y >= 295) {
            if (x < 25) {
                this.key = -21;
            } else if (x > 215) {
                this.key = -22;
            }
        }
    }

    public final void run() {
        while (this.running) {
            long cur = System.currentTimeMillis();
            switch (this.state) {
                case 0:
                    // About 20 painted frames of splash, then the prompt; key is cleared so a
                    // press during the splash does not answer the prompt.
                    if (this.frame >= 20) {
                        if (this.needSound) {
                            this.state = 1;
                        } else {
                            this.state = 2;
                        }
                        this.frame = 0;
                        this.key = 0;
                    }
                    break;
                case 1:
                    boolean advance = false;
                    // Keys -21, 21 and -6 turn sound on, -22, 22 and -7 turn it off; any other key
                    // leaves the prompt waiting.
                    if (this.key != -21 && this.key != 21 && this.key != -6) {
                        if (this.key != -22 && this.key != 22 && this.key != -7) {
                            advance = false;
                        } else {
                        	this.useSound = false;
                            advance = true;
                        }
                    } else {
                    	this.useSound = true;
                        advance = true;
                    }
                    if (advance) {
                        this.frame = 0;
                        this.state = 2;
                        this.key = 0;
                    }
                    break;
            
            case 2:
           		InputStream stream;
            	// The player is made once; if creation throws, midi stays null and the next tick
            	// tries again.
            	if (this.midi == null && this.useSound) {
                    stream = "".getClass().getResourceAsStream("/240/sound.mid");
                    try {
                        this.midi = Manager.createPlayer(stream, "audio/midi"); 

                        this.midi.realize();
                        this.midi.prefetch();
                        // The MIDI plays through once.
                        this.midi.setLoopCount(1);
                        this.midi.start();
                    } catch (Exception ex) {                }
                }
                
                // Sub-states hold for 8, 3, 15 (one per steps row) and 20 painted frames, then
                // state 3 begins.
                switch (this.subState) {
                    case 0:
                        if (this.frame >= 8) {
                            this.frame = 0;
                            this.subState = 1;
                        }
                        break;
                    case 1:
                        if (this.frame >= 3) {
                            this.frame = 0;
                            this.subState = 2;
                        }
                        break;
                    case 2:
                        if (this.frame >= this.steps.length) {
                            this.frame = 0;
                            this.subState = 3;
                        }
                        break;
                    case 3:
                        if (this.frame >= 20) {
                            this.frame = 0;
                            this.state = 3;
                        }
                        break;
                }
                break;
            
            case 3:
            	this.running = false;
            }
            this.repaint();
            long next = System.currentTimeMillis();
            // Keeps each tick near 85 ms: 30 ms of work leaves 55 ms of sleep, and a tick over 85
            // ms does not sleep.
            if (next - cur < 85L) {
                try {
                    Thread.sleep(85L - (next - cur));
                } catch (Exception ex) {                }
            }
        }

        // Drops the image references once the loop ends so they can be collected before the game
        // starts.
        for (int i = 0; i < 3; i++)
        {
            this.logos[i] = null;
            this.logoM[i] = null;
        }
        this.logos = null;
        this.logoM = null;
        this.star = null;
        this.soundPrompt = null;
        this.title = null;
        this.corner = null;
        this.bg = null;
    
        if (this.midi != null) {
            try {
                // 400 is Player.STARTED, so only a playing player is stopped before it is
                // released.
                if (this.midi.getState() == 400) {
                    this.midi.stop();
                }
                this.midi.deallocate();
                this.midi.close();
                this.midi = null;
            } catch (Exception ex) {
            }
        }
        
        try {
        	// Runs on the splash thread after cleanup; a failure is printed, not rethrown.
        	this.game.initGame();
        	
        } catch (Exception ex) {
            ex.printStackTrace();
        }
     }
}
