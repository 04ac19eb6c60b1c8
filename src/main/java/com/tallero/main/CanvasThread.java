/*
 * Runs a drawing thread that merges input from the UI thread and state from the shared session
 * into one map overlay, repaints it on a SurfaceHolder, and reports back through the Handler given
 * to setHandler. The touch, key, viewport, zoom and settings methods mostly just store values in
 * fields. The run loop picks those values up, acts on them, and clears them. The SurfaceHolder
 * object also serves as the lock for the active, paused and handler fields and for drawing. begin
 * must be called to start the thread, and requestStop lets the current pass finish and then ends
 * the loop.
 */
package com.tallero.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import app.gps.CanvasRenderer;
import app.track.Position;
import app.track.MapSettings;
import app.track.TrackBase;

class CanvasThread extends Thread {
    /**
     * Point queued by setPendingTask; the run loop centres the overlay on a copy of it and then
     * clears it.
     */
    private Position pendingPoint;
    private Handler handler;
    private boolean active = false;
    private boolean paused = false;
    /**
     * Key code that handleKey did not act on, left for the run loop to pass to the overlay; 0
     * means nothing is queued.
     */
    private int pendingKey = 0;
    /**
     * recordTouch increments this; the loop compares it with handledTouchCount, so several touches
     * between two passes collapse into one drag at the latest coordinates.
     */
    private int touchCount = 0;
    private int handledTouchCount = 0;
    /**
     * When this equals 8, the next touch pass steps the zoom in by one instead of dragging, and
     * sets it to -1.
     */
    private int touchAction;
    private int touchX;
    private int touchY;
    /**
     * A positive id is applied once by the run loop and then reset to -1; -1 or 0 means no change
     * is pending.
     */
    private int pendingMapDbId = -1;
    /**
     * Last session.messageCount announced with message 20000; setting it to 0 makes the loop post
     * 20000 again unless the count is also 0.
     */
    private int sequence = 0;
    /**
     * -1 until setAzimuth is called; both values are handed to onPointerRelease on idle passes.
     */
    private int azimuth = -1;
    private int accuracy = -1;
    private float scale = 1.0f;
    private int viewportX;
    private int viewportY;
    /**
     * Set by setViewport and cleared by the loop when it scrolls, so only the latest viewport
     * before a pass is applied.
     */
    private boolean viewportChanged = false;
    private boolean pendingApply = false;
    private KeyRepeatTracker keyTracker = new KeyRepeatTracker();
    /**
     * Replaced in the constructor by 48 dp in pixels, e.g. 96 at density 2.0.
     */
    private int dragThreshold = 80;
    /**
     * -1 means no touch is in progress, so onTouchEnd skips the drag test.
     */
    private int touchDownX = -1;
    private int touchDownY = -1;
    private final SurfaceHolder surfaceHolder;
    private final Context context;
    private final MessageTextProvider session;
    private final AppLicenseStore licenseStore;
    private final CompassMapOverlay overlay;
    private final Ringtone ringtone;
    private final Vibrator vibrator;
    private final String registeringText;
    private final CanvasRenderer renderer;

    /**
     * The message is dropped if no Handler has been set yet.
     */
    private void postMessage(int what, Object obj) {
        if(this.handler != null) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obj;
            this.handler.sendMessage(message);
        }

    }

    private void postEmptyMessage(int what) {
        // Reading the field once means the null check and the send use the same Handler even if
        // setHandler runs on another thread.
        Handler target = this.handler;
        if(target != null) {
            target.sendEmptyMessage(what);
        }

    }

    public CanvasThread(SurfaceHolder holder, Context context) {
        super("CANVAS");
        this.surfaceHolder = holder;
        this.context = context;
        this.session = TalleRoApplication.getSession();
        this.licenseStore = TalleRoApplication.getAccountStore();
        this.overlay = new CompassMapOverlay(context, true);
        // May be null, which the run loop checks before playing it.
        this.ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        Resources resources = context.getResources();
        this.registeringText = resources.getString(R.string.canvas_registering_toptext);
        float density = resources.getDisplayMetrics().density;
        this.renderer = new CanvasRenderer(density, TalleRoApplication.getMarkerIcons());
        this.dragThreshold = (int)(48.0F * density);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Clearing active ends both loops at their next check; the pass in progress still draws before
     * the thread exits.
     */
    public void requestStop() {
        synchronized(this.surfaceHolder) {
            if(this.active) {
                this.active = false;
            }

        }
    }

    /**
     * Coordinates are doubled before they are stored, e.g. (10, -5) becomes (20, -10).
     */
    public void setViewport(float scale, int x, int y) {
        this.scale = scale;
        this.viewportX = x * 2;
        this.viewportY = y * 2;
        this.viewportChanged = true;
    }

    public void setZoom(int zoom) {
        // A negative level selects automatic zoom; 0 or more fixes the level.
        if(zoom < 0) {
            this.overlay.setAutoZoom();
        } else {
            this.overlay.setZoomLevel(zoom);
        }

    }

    public void setHandler(Handler handler) {
        synchronized(this.surfaceHolder) {
            this.handler = handler;
        }
    }

    public void setPendingTask(Position point) {
        this.pendingPoint = point;
    }

    /**
     * The count goes back to 0 once it passes one million, so it cannot overflow. The loop only
     * tests for inequality, so the reset still counts as a new touch. Always returns true.
     */
    boolean recordTouch(int x, int y) {
        this.touchX = x;
        this.touchY = y;
        if(this.touchCount > 1000000) {
            this.touchCount = 0;
        } else {
            ++this.touchCount;
        }

        return true;
    }

    /**
     * Mode and trail keys take effect here on the calling thread; any other code is queued for the
     * loop. Every path returns false. Phase 1 is start mode, in which the loop centres on the own
     * track, and phase 2 is end mode, in which it centres on the current track.
     */
    boolean handleKey(int keyCode, KeyEvent event) {
        this.keyTracker.registerKey(keyCode);
        switch(keyCode) {
        case 8:
            this.session.phase = 2;
            this.overlay.showEnd();
            return false;
        case 10:
        case 2070:
            // Start mode is entered only while the session progress is below 60.
            if(this.session.getProgress() < 60) {
                this.session.phase = 1;
                this.overlay.showStart();
            }

            return false;
        case 14:
        case 2048:
            this.vibrator.vibrate(40L);
            this.session.phase = 2;
            this.overlay.showEnd();
            TalleRoApplication.locate(1, 30, 0, null);
            return false;
        case 2049:
        case 2051:
        case 2052:
            // The key code itself becomes the message what.
            this.postEmptyMessage(keyCode);
            return false;
        case 2050:
            this.session.phase = 2;
            this.overlay.showEnd();
            return false;
        case 2055:
            return false;
        default:
            switch(keyCode) {
            case 2074:
                this.postEmptyMessage(keyCode);
                return false;
            case 2075:
                this.overlay.stepZoom(1);
                return false;
            case 2076:
                this.overlay.stepZoom(-1);
                return false;
            default:
                switch(keyCode) {
                case 20300:
                    this.session.landmarkStore.addTrailPoint(this.overlay.getViewOffset());
                    return false;
                case 20301:
                    this.overlay.updateRoute(this.session.landmarkStore.undoTrailPoint(this.overlay.getViewOffset()));
                    return false;
                case 20302:
                    // Starts a trail at the view offset if none exists yet, so a trail is in place
                    // before the message is posted.
                    if(this.session.landmarkStore.trail == null) {
                        this.session.landmarkStore.addTrailPoint(this.overlay.getViewOffset());
                    }

                    this.postEmptyMessage(keyCode);
                    return false;
                case 20303:
                    this.session.landmarkStore.clearTrail();
                    return false;
                default:
                    // A newer queued key replaces an older one that the loop has not yet taken.
                    this.pendingKey = keyCode;
                    return false;
                }
            }
        }
    }

    /**
     * While paused, the loop skips its work and drawing and sleeps in 300 ms steps until begin is
     * called again.
     */
    public void pause() {
        synchronized(this.surfaceHolder) {
            this.paused = true;
        }
    }

    public void settingsChanged(int mapDbId) {
        this.pendingMapDbId = mapDbId;
        // The new map id is applied later by the run loop, while the overlay refresh happens at
        // once.
        this.overlay.refresh();
    }

    public void setAzimuth(int azimuth, int accuracy) {
        this.azimuth = azimuth;
        this.accuracy = accuracy;
    }

    /**
     * Discards a queued key even if the loop has not handled it.
     */
    boolean clearKey(int keyCode, KeyEvent event) {
        this.pendingKey = 0;
        return false;
    }

    /**
     * The first call starts the thread. Later calls while it is active unpause it and reset the
     * sequence, so the next idle pass posts 20000 again.
     */
    public void begin() {
        synchronized(this.surfaceHolder) {
            if(!this.active) {
                this.active = true;
                this.start();
            } else {
                this.paused = false;
                this.resetSequence();
            }

        }
    }

    public void setSurfaceSize(int width, int height) {
        synchronized(this.surfaceHolder) {
            // Runs under the SurfaceHolder lock, so the layout cannot change in the middle of a
            // draw.
            this.overlay.layout(0, 0, width, height, this.renderer);
        }
    }

    public MapSettings getFrame() {
        return this.overlay.getTrackCopy();
    }

    boolean onTouchDown(int X, int Y) {
        this.touchDownX = X;
        this.touchDownY = Y;
        return this.recordTouch(X, Y);
    }

    /**
     * Forgets the down position, so the next onTouchEnd does not test for a drag, and asks the
     * loop to call applyPending.
     */
    public void cancelTouch() {
        this.touchDownX = -1;
        this.pendingApply = true;
    }

    boolean onTouchEnd(int X, int Y) {
        if(this.touchDownX != -1) {
            // A move larger than dragThreshold on either axis counts as a drag and sets phase 0.
            // For example, with a threshold of 96, a move of (100, 10) gives max 100 > 96.
            if(Math.max(Math.abs(this.touchDownX - X), Math.abs(this.touchDownY - Y)) > this.dragThreshold) {
                this.session.phase = 0;
            }

            this.touchDownX = -1;
            this.touchDownY = -1;
        }

        // The end of a touch is recorded as a touch at (-1, -1), which the loop passes to
        // onPointerDrag.
        return this.recordTouch(-1, -1);
    }

    public void reloadMap() {
        this.overlay.setAutoZoom();
    }

    public void resetSequence() {
        this.sequence = 0;
    }

    /**
     * Each inner pass does at most one unit of work, in this priority: touch, key, sync/track
     * update, delayed hit, viewport, map id, sequence, update interval, apply, point, release. It
     * then redraws, and sleeps 100 ms only when no work was done.
     */
    @Override
    public void run() {
        this.licenseStore.buildQuery();
        long nextReport = System.currentTimeMillis() + 1800000L;
        // Starting at 0 guarantees the first inner loop is entered.
        long now = 0L;
        long hitTime = 0L;
        int hitResult = 0;

        while(this.active) {
            // Report every 30 minutes
            if(now > nextReport) {
                this.postEmptyMessage(2063);
                nextReport = System.currentTimeMillis() + 1800000L;
            }

            // The inner loop runs for about 30 s, and the report time is only checked between
            // inner loops, so reports can be up to 30 s late. now is not updated while paused, so
            // a paused thread stays in the inner loop.
            long loopEnd = System.currentTimeMillis() + 30000L;
            while(this.active && now < loopEnd) {
                if(this.paused) {
                    try {
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {
                        ;
                    }
                    continue;
                }

                now = System.currentTimeMillis();
                // True in even seconds, so blinking overlay elements switch once per second.
                boolean blink = now / 1000L % 2L == 0L;
                boolean worked;
                if(this.touchCount != this.handledTouchCount) {
                    if(this.touchAction == 8) {
                        this.overlay.stepZoom(1);
                        this.touchAction = -1;
                    } else if(this.overlay.onPointerDrag(this.touchX, this.touchY) && hitResult == 0) {
                        hitResult = this.overlay.getHitIndex();
                        hitTime = System.currentTimeMillis() + 200L;
                        this.vibrator.vibrate(40L);
                    }

                    this.handledTouchCount = this.touchCount;
                    worked = true;
                } else {
                    int key = this.pendingKey;
                    if(key != 0) {
                        this.pendingKey = 0;
                        this.overlay.handleKey(key);
                        worked = true;
                    } else {
                        // This refresh does not set worked, so one of the branches below can still
                        // run in the same pass.
                        if(this.session.refreshNeeded) {
                            this.session.refreshNeeded = false;
                            this.overlay.syncCompass();
                            if(this.session.phase == 1) {
                                this.overlay.centerOn(this.session.ownTrack.current);
                            }

                            this.postEmptyMessage(21002);
                        }

                        if(this.session.dirty || this.session.running) {
                            TrackBase track = this.session.getCurrentList();
                            this.overlay.setHighlightTrack(track);
                            if(this.session.phase == 2 && track != null) {
                                this.overlay.centerOn(track.current);
                            }

                            if(this.session.pendingSave) {
                                this.session.pendingSave = false;
                                if(this.session.silentMode == 0 && this.ringtone != null) {
                                    this.ringtone.play();
                                }
                            }

                            // With tracking on, the next deadline comes from the track expiry,
                            // using mode 0 after a run and mode 2 otherwise.
                            if(this.session.plusTracking > 0 && track != null) {
                                if(this.session.running) {
                                    this.session.setInterval(track.expiryTime(0));
                                } else {
                                    this.session.setInterval(track.expiryTime(2));
                                }
                            }

                            // Resetting sequence makes a later pass post 20000 again whenever
                            // messageCount is non-zero.
                            this.sequence = 0;
                            this.session.running = false;
                            this.session.dirty = false;
                            this.postEmptyMessage(21001);
                            worked = true;
                        } else {
                            // The hit is posted only after its 200 ms delay has passed and no
                            // higher-priority work is waiting.
                            if(hitResult > 0 && now > hitTime) {
                                this.postMessage(hitResult, null);
                                this.overlay.clearHit();
                                hitTime = 0L;
                                hitResult = 0;
                                worked = true;
                            } else if(this.viewportChanged) {
                                this.viewportChanged = false;
                                this.overlay.scrollBy(this.scale, this.viewportX, this.viewportY);
                                worked = true;
                            } else {
                                int mapDbId = this.pendingMapDbId;
                                if(mapDbId > 0) {
                                    this.pendingMapDbId = -1;
                                    this.session.setMapDb(mapDbId);
                                    this.overlay.zoomTo(3);
                                    worked = true;
                                } else {
                                    // Posts 20000 whenever messageCount differs from the last
                                    // value seen.
                                    int currentSequence = this.session.messageCount;
                                    if(this.sequence != currentSequence) {
                                        this.sequence = currentSequence;
                                        this.postEmptyMessage(20000);
                                        worked = true;
                                    } else if(this.session.plusTracking > 0 && now > this.session.deadline) {
                                        TrackBase track = this.session.getCurrentList();
                                        if(track != null) {
                                            TalleRoApplication.locate(1, 10, 2, null);
                                            this.session.setInterval(track.expiryTime(1));
                                        } else {
                                            // Without a track, the deadline moves a day (86400000
                                            // ms) ahead, so this branch does not fire on every
                                            // pass.
                                            this.session.setInterval(System.currentTimeMillis() + 86400000L);
                                        }

                                        worked = true;
                                    } else if(this.pendingApply) {
                                        this.pendingApply = false;
                                        this.overlay.applyPending();
                                        worked = true;
                                    } else if(this.pendingPoint != null) {
                                        // Shows a copy; the field is cleared first so the point is
                                        // shown only once, and a point set meanwhile is kept.
                                        Position point = this.pendingPoint;
                                        this.pendingPoint = null;
                                        this.overlay.centerOn(new Position(point));
                                        worked = true;
                                    } else {
                                        // Nothing was pending, so this pass sleeps after drawing.
                                        worked = false;
                                        if(this.overlay.onPointerRelease(this.azimuth, this.accuracy)) {
                                            this.postMessage(21003, this.overlay.getViewport());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Canvas canvas = null;
                try {
                    // Drawing happens on every unpaused pass, whether or not work was done.
                    canvas = this.surfaceHolder.lockCanvas();
                    synchronized(this.surfaceHolder) {
                        canvas.drawColor(Color.WHITE);
                        this.renderer.canvas = canvas;
                        this.overlay.drawOverlay(this.renderer, true, blink);
                        if(this.session.quiet) {
                            this.overlay.drawRecentLog(this.renderer);
                        }
                    }
                } catch (Exception e) {
                    Log.e("Error in drawing loop", "");
                } finally {
                    // The canvas is posted only if the lock succeeded.
                    if(canvas != null) {
                        this.surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

                if(!worked) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        ;
                    }
                }
            }
        }

    }

    // Counts repeated presses of the same key within one second of each other.
    private class KeyRepeatTracker {
        int key = -1;
        long expiry = 0L;
        int count = 0;

        KeyRepeatTracker() {
        }

        /**
         * Each repeat within 1000 ms extends the window. For example, presses at 0, 800 and 1600
         * ms give counts 1, 2 and 3. A different key, or a gap of 1 s or more, starts again at 1.
         */
        public void registerKey(int key) {
            if(key == this.key && System.currentTimeMillis() < this.expiry) {
                this.expiry = System.currentTimeMillis() + 1000L;
                ++this.count;
            } else {
                this.key = key;
                this.expiry = System.currentTimeMillis() + 1000L;
                this.count = 1;
            }

        }
    }
}
