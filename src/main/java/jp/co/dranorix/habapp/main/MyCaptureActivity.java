/*
 * Empty subclass of the barcode scanner's CaptureActivity that inherits its scanning behaviour
 * unchanged.
 */
package jp.co.dranorix.habapp.main;

import com.journeyapps.barcodescanner.CaptureActivity;

public class MyCaptureActivity extends CaptureActivity {

}
