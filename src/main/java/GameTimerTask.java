/*
 * A timer task that drives the frame loop: each run schedules a fresh task 100 ms later, then,
 * unless the canvas is paused, paints the screen chosen by screenState[0] into the back buffer and
 * advances the shared frame counter.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask {
	private GameCanvas engine;
	

	public GameTimerTask(GameCanvas canvas, GameCanvas engine) {
        this.engine = engine;
        GameCanvas.sleepMillis(10);
	}

	public final void run() {

		// Scheduling before painting keeps the chain going even if the paint throws.
		engine.timer.schedule(new GameTimerTask(engine, engine), 100L);
	        
	        if (!engine.paused) {
	           try {
	              switch(engine.screenState[0]) {
	              case 1000:
	                 engine.menuScreen.render(engine.backBufferGraphics);
	                 break;
	              case 2000:
	                 engine.setupScreen.paint(engine.backBufferGraphics);
	                 break;
	              case 3000:
	                 engine.battleMenu.paint(engine.backBufferGraphics);
	              }

	              if(GameUtils.frameCount % 10 == 0) {
	                 engine.trimImageCache();
	              }

	              GameCanvas.sleepMillis(20);
	              ++GameUtils.frameCount;

	           } catch (OutOfMemoryError oom) {
	              GameUtils.freeMemory();
	           }

	        }
	     }

}
