/*
 * Scans a QR code with the camera and returns its text to the caller as a password. onCreate
 * builds a scanner on the layout's view, and each decode shows the text and stores it on a local
 * quiz item. Either button finishes with RESULT_OK and the qr_password_result extra: OK carries
 * the last scanned text and erase carries an empty string. The camera is released on pause and the
 * preview restarted on resume.
 */
package com.lorretix.cse.arkenstone.safe_beta.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;
import com.lorretix.cse.arkenstone.safe_beta.network.StatusCallback;
import com.lorretix.cse.arkenstone.safe_beta.prefs.TimeTracker;
import com.lorretix.cse.arkenstone.safe_v2.R;

public class ScanQRPasswordActivity extends AppCompatActivity implements StatusCallback {
    private CodeScanner codeScanner;

    /**
     * Required by StatusCallback; status results are ignored on this screen.
     */
    @Override
    public final void onStatusResult(final String requestId, final String status,
            final Integer score) {
        //nothing to do here
    }

    @Override
    public TimeTracker getTracker() {
        return null;
    }

    private void startPreview(View view) {
        codeScanner.startPreview();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String quizI = this.getIntent().getStringExtra("quizid");
        System.out.println(quizI);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrpassword);
        CodeScannerView scannerView = (CodeScannerView) findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(this, scannerView);
        // Built from the quizid extra only to hold the scanned password; it is not stored anywhere
        // on this screen.
        OfflineQuizItem quiz = new OfflineQuizItem(quizI);
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                // The result is applied through runOnUiThread, so the toast and the write run on
                // the UI thread where the buttons read the value.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ScanQRPasswordActivity.this, result.getText(),
                                Toast.LENGTH_SHORT).show();
                        quiz.setQrPassword(result.getText());

                    }
                });
            }
        });
        scannerView.setOnClickListener(view -> startPreview(view));
        Button okFor= (Button) findViewById(R.id.ok_for_scanned);
        okFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                final Intent data = new Intent();
                // Returns whatever the last decode stored on the item.
                data.putExtra("qr_password_result", quiz.getQrPassword());
                setResult(Activity.RESULT_OK, data);
                ScanQRPasswordActivity.this.finish();
            }
        });
        Button erase= (Button) findViewById(R.id.erase_qr_password);
        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                quiz.setQrPassword("");
                final Intent data = new Intent();
                data.putExtra("qr_password_result", quiz.getQrPassword());
                setResult(Activity.RESULT_OK, data);
                ScanQRPasswordActivity.this.finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing the camera on pause frees it while the screen is hidden; onResume starts the
        // preview again.
        if (codeScanner != null)
            codeScanner.releaseResources();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (codeScanner != null)
            codeScanner.startPreview();

    }
}
