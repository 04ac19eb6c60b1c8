/*
 * Runs on the UI thread and turns message codes from other parts of the app into screen actions on
 * the canvas activity: dialogs, starting the chat or insert-landmark screens, and refreshing the
 * drawer, target panel and scale display. Code 20000 polls one network result from the session and
 * picks a reaction from its flags in a fixed order. Unknown codes are ignored.
 */
package com.tallero.main;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.billing.NetResult;
import app.map.view.Viewport;
import app.util.IntentFactory;

/**
 * canvas is used for dialogs, views and starting activities; host is used as the Context for the
 * chat intent and the toast.
 */
class CanvasMessageHandler extends Handler {
    final CanvasActivity canvas;
    final CanvasActivity host;

    CanvasMessageHandler(CanvasActivity activity, CanvasActivity host) {
        super();
        this.canvas = activity;
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The message code becomes a dialog id; 2051 reuses the same number, while the other
            // codes map to different dialog ids.
            case 2051:
                canvas.showDialog(2051);
                break;

            case 2052:
                Intent intent = new Intent(host, ChatActivity.class);
                canvas.startActivity(intent);
                break;

            case 2061:
                canvas.showDialog(130);
                break;

            case 2063:
                TalleRoApplication.getSession().onUserExpired();
                break;

            case 2074:
                canvas.showDialog(120);
                break;

            case 20302: {
                // The insert-landmark screen opens only while the landmark store holds a trail;
                // its result returns to the canvas under request code 10010.
                if (TalleRoApplication.getSession().landmarkStore.trail != null) {
                    Intent landmarkIntent = IntentFactory.createInsertLandmarkIntent(canvas);
                    canvas.startActivityForResult(landmarkIntent, 10010);
                }
            }
            break;

            case 20400:
                canvas.refreshDrawer();
                break;

            case 21001:
                canvas.targetPanel.updateTargetInfo();
                break;

            case 21002:
                canvas.targetPanel.updateUserPoint();
                break;

            case 21003: {
                // msg.obj must be a Viewport or null; null skips the whole update.
                Viewport view = (Viewport) msg.obj;
                if (view != null) {
                    canvas.coordinatesView.setText(view.getCoordinatesText());
                    // The scale bar gets 80% of the view's inner width: a 500 px view with 10 px
                    // padding on each side gives 480, then 384 px for the scale text.
                    double scaleLineLength = canvas.scaleLineView.getMeasuredWidth()
                            - canvas.scaleLineView.getPaddingLeft()
                            - canvas.scaleLineView.getPaddingRight();
                    scaleLineLength *= 0.80;
                    String s = view.getScaleText(scaleLineLength);
                    canvas.scaleLineView.setText(s);

                    canvas.targetPanel.updateFromViewport(view);
                }
            }
            break;

            case 20000: {
                // Takes one pending result; with none the message is dropped.
                NetResult r = TalleRoApplication.getSession().pollMessage(false);
                if (r == null) {
                    break;
                }

                // Flag bit 5 refreshes the drawer and then falls through to the other checks.
                if (r.hasFlagBit5()) {
                    canvas.refreshDrawer();
                }

                // A busy server only shows dialog 111 when the account is active; otherwise the
                // result goes on to the checks below.
                if (r.isServerBusy() && TalleRoApplication.getAccountStore().account.isActive()) {
                    canvas.showDialog(111);
                    break;
                }

                if (r.isLimited()) {
                    if (r.isNormalOrHigh()) {
                        // Only normal-or-high limited results get a follow-up: medium priority
                        // restarts the network, high priority runs the device-list steps; other
                        // limited results go straight to dispatchNext.
                        if (r.isMediumPriority()) {
                            TalleRoApplication.refreshNet();
                        } else if (r.isHighPriority()) {
                            // A Bluetooth device was added or re-keyed: the device list is saved,
                            // selected (view mode 1) and flagged as changed for the map thread, as
                            // after the device list screen, before the license calls below.
                            canvas.appState.saveContacts();
                            canvas.appState.setCenterMode(1);
                            canvas.appState.running = true;
                            TalleRoApplication.initLicense();
                            TalleRoApplication.pauseLicense();

                            canvas.refreshDrawer();
                        }
                    }

                    // Every limited result, whatever its priority, moves the session on to the
                    // next queued item before the short toast is shown.
                    TalleRoApplication.getSession().dispatchNext();

                    // prefixTitle is false, so a sticky result's toast shows its payload without
                    // the title.
                    ErrorDialogText d = new ErrorDialogText(canvas.getResources(), r, false);
                    Toast.makeText(host, d.message, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Of the non-limited results only critical ones call dispatchNext before their
                // dialog; declined results show 113 and all others 110.
                if (r.isCriticalPriority()) {
                    TalleRoApplication.getSession().dispatchNext();

                    canvas.showDialog(155);
                } else if (r.isDeclined()) {
                    canvas.showDialog(113);
                } else {
                    canvas.showDialog(110);
                }
            }
            break;

            default:
                break;
        }
    }
}
