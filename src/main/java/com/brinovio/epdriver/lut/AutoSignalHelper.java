/*
 * Runs a confirm-then-probe flow for an automatic signal check. A warning dialog with close,
 * cancel and confirm controls comes first. Confirming swaps it for a loading dialog while a
 * background thread sends a UDP request and waits for one reply. The thread reports a status
 * through AutoSignalListener, and the callback moves to the UI thread to close the loading dialog
 * and show one of three result dialogs. Closing, cancelling and a finished probe all set the
 * compound button unchecked, so the toggle that started the flow never stays on.
 */
package com.brinovio.epdriver.lut;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinovio.epdriver.R;
import com.brinovio.epdriver.basic.BasicActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class AutoSignalHelper {
    public static void asynAutoSignal(final BasicActivity activity, final CompoundButton compoundButton) {
        final Dialog mDialog = activity.createMyDialog(false, R.string.autosignal_warnning, R.drawable.amin_loading);
        TextView tv = (TextView) mDialog.findViewById(R.id.tv_loading);
        ProgressBar pb = (ProgressBar) mDialog.findViewById(R.id.pb_loading);
        ImageView iv_delete = (ImageView) mDialog.findViewById(R.id.iv_delete);
        LinearLayout ll_btns = (LinearLayout) mDialog.findViewById(R.id.ll_btns);
        Button btn_cancel = (Button) mDialog.findViewById(R.id.btn_cancel);
        Button btn_confirm = (Button) mDialog.findViewById(R.id.btn_confirm);
        tv.setText(R.string.autosignal_warnning);
        // Hides the text view when the message resolves to an empty string, so the dialog does not
        // keep a blank gap.
        tv.setVisibility(tv.length() > 0 ? View.VISIBLE : View.GONE);
        pb.setVisibility(View.GONE);
        // The spinner is hidden and the button row shown, so this first dialog works as a yes/no
        // prompt and not as a progress view.
        ll_btns.setVisibility(View.VISIBLE);
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compoundButton.setChecked(false);
                mDialog.cancel();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                compoundButton.setChecked(false);
                mDialog.cancel();
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The warning dialog is closed before the scan dialog is created, so only one
                // dialog is on screen during the probe.
                mDialog.cancel();
                final Dialog dialog = activity.createMyDialog(false, R.string.autosignal_scan, R.drawable.amin_loading);
                dialog.show();
                asynAutoSignalInternal(new AutoSignalListener() {
                    @Override
                    public void onAutoSignalFinished(final int status) {
                        // onAutoSignalFinished runs on the worker thread, so all dialog and button
                        // work is posted to the UI thread here.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                // Status 0 picks the success dialog and 1 the wifi dialog. Any
                                // other value picks the error dialog, and the worker sends -1 on a
                                // mismatched reply or an exception.
                                Dialog d = status == 0 ? activity.createMyDialog(true, R.string.autosignal_ok, R.drawable.icon_timeout)
                                        : (status == 1 ? activity.createMyDialog(true, R.string.autosignal_wifi, R.drawable.icon_change) : activity.createMyDialog(true, R.string.autosignal_error, R.drawable.icon_error));
                                d.show();
                                compoundButton.setChecked(false);
                            }
                        });
                    }
                });
            }
        });
        mDialog.show();
    }


    /**
     * Receives 0, 1 or -1 from asynAutoSignalInternal, always on the background thread that did
     * the network exchange.
     */
    public interface AutoSignalListener {
        void onAutoSignalFinished(int status);
    }

    /**
     * Request payload and the two recognised replies. A reply matches only if its received bytes
     * equal one of these arrays exactly, length included.
     */
    private static byte[] cmd_request = {};
    private static byte[] cmd_respone_1 = {};
    private static byte[] cmd_respone_2 = {};

    /**
     * Each call starts its own thread and opens its own socket, so overlapping calls share only
     * these static arrays.
     */
    private static void asynAutoSignalInternal(final AutoSignalListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    InetAddress addr = InetAddress.getByName("");
                    int udpport = 10001;
                    DatagramPacket packet = new DatagramPacket(cmd_request, cmd_request.length, addr, udpport);
                    // The same datagram is sent three times with no pause. UDP may drop any copy,
                    // and repeats raise the chance that at least one arrives.
                    socket.send(packet);
                    socket.send(packet);
                    socket.send(packet);
                    // With this timeout set, receive throws after 3000 ms of silence, and the
                    // catch below turns that into status -1.
                    socket.setSoTimeout(3000);
                    // The reply gets a buffer of its own, so the request stays as it is, and only
                    // the bytes received are compared.
                    DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
                    // Only the first datagram that arrives is read; any later replies are
                    // discarded when the socket is closed.
                    socket.receive(reply);
                    byte[] received = Arrays.copyOf(reply.getData(), reply.getLength());
                    if (Arrays.equals(cmd_respone_1, received)) {
                        listener.onAutoSignalFinished(0);
                    } else {
                        if (Arrays.equals(cmd_respone_2, received)) {
                            listener.onAutoSignalFinished(1);
                        } else {
                            listener.onAutoSignalFinished(-1);
                        }
                    }
                } catch (Exception e) {
                    // A failed name lookup, send or timeout still reports -1, so the listener
                    // hears back when the exchange fails.
                    listener.onAutoSignalFinished(-1);
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }
}
