/*
 * Main activity of the drawing viewer: its static initializer loads a native library, and every
 * instance shows a SchemataCAD_View and hands documents to it. onStart takes the Uri from the
 * launching intent and reads the document in one of three ways: a direct file read for bare or
 * file paths, a network stream for http and https, or a content resolver stream. The result goes
 * to view.CallOpenFile, and on failure the error is passed through static fields of
 * SchemataCAD_View. The options menu and the long-press context menu both go through
 * CallMenuCommands, which asks the native wrapper SchemataCADView for page, zoom, font and layer
 * state. Static fields keep settings and the open document across activity instances, and choosing
 * a file starts a fresh instance with that path as its intent data.
 */
package com.evtenia.SchemataCAD;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.software.museum.FeedbackActivity;
import com.software.museum.ShowTxtActivity;
import com.umeng.umcrash.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class SchemataCAD extends Activity {

    static boolean IsOpening;
    static boolean MustRegenerateBitmap;
    /**
     * When set, the next onStart clears it and finishes this activity instead of opening a
     * document.
     */
    static boolean MustExitNewActivity;
    /**
     * Static so the values survive a new activity instance. onStart compares CurrentOpenedUri with
     * the incoming Uri, and the Open command takes the start folder from CurrentOpenedFile.
     */
    static String CurrentOpenedFile = "";
    static String CurrentOpenedUri = "";
    SchemataCAD_View view;
    /**
     * Set by ReloadSettings: 2 when the AreThickLines preference is on, otherwise 1.
     */
    static int LinesMinWidth = 1;
    static boolean IsBlackBackground = true;
    static boolean OnlySaturatedColors;
    static boolean ShowHiddenLayers;
    static SchemataCAD LastActivity;
    /**
     * Folder from the preferences. An empty value is replaced by the external storage root and
     * saved back.
     */
    static String FolderSHX = "";
    /**
     * Makes ReloadSettings run only on the first onCreate in the process. Later changes are picked
     * up when the settings screen returns with request code 8888.
     */
    static boolean WasFirstCreate;
    static boolean CheckPermision = true;
	/**
	 * The last menu built by onCreateOptionsMenu, kept so that ReloadMenu can clear and refill it.
	 */
	Menu PublicMenu;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage read request.
     */
    final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    /**
     * Copies the default shared preferences into the static fields. Defaults are a black
     * background, hidden layers not shown, thin lines and all colours. commit writes the FolderSHX
     * fallback synchronously, so a later read finds it already stored.
     */
    void ReloadSettings() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        FolderSHX=settings.getString("FolderSHX", "");
        if (FolderSHX.length() ==0){
            FolderSHX=Environment.getExternalStorageDirectory().getPath();
            settings.edit().putString("FolderSHX",FolderSHX).commit();
        }
        IsBlackBackground=settings.getBoolean("IsBlackBackground", true);
        ShowHiddenLayers=settings.getBoolean("ShowHiddenLayers", false);
        LinesMinWidth=settings.getBoolean("AreThickLines", false) ? 2 : 1;
        OnlySaturatedColors=settings.getBoolean("OnlySaturatedColors", false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Asks the provider for the DISPLAY_NAME column and returns null when the query returns no
     * cursor, when the column is absent, or when anything throws. An empty cursor makes getString
     * throw, and the catch turns that into null. try-with-resources closes the cursor on every
     * path.
     */
    String getDisplayName(ContentResolver cr, Uri uri) {
        try (Cursor returnCursor = cr.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (returnCursor == null) return null;
            returnCursor.moveToFirst();
            int i=returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (i >= 0) return returnCursor.getString(i);
        }
        catch (Exception ex) {

        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without the native library the view cannot open anything, so the intent is ignored.
        if (!NativeIsLoaded) return;
        if (MustExitNewActivity) {
            //exit by starting new activity
            MustExitNewActivity=false;
            finish();
            return;
        }
        Intent tmpintent = getIntent();
        if (tmpintent == null) return;
        Uri data = tmpintent.getData();
        if (data == null) return;
        String uri=data.toString();
        // Skips reopening the same document when the activity starts again. The length check stops
        // an empty Uri from matching while CurrentOpenedUri is still "".
        if (uri.length()>0 && uri.equals(CurrentOpenedUri))
        {
            return;
        }
        String original_errormessage="";
        String scheme=data.getScheme();
        ContentResolver cr = getContentResolver();
        // Records that a direct read of the path failed, so the final error text gets the "access
        // denied or path is invalid" prefix.
        boolean tried_file=false;
        //if called directly with "file://" or get absolute file path if available and possible
        if (scheme==null || "file".equalsIgnoreCase(scheme)) {
            String path=data.getPath();
            if (path!=null && path.length()>0) {
                try {
                    //try to open file directly
                    RandomAccessFile f = new RandomAccessFile(path, "r");
                    long blength = f.length();
                    view.CallOpenFile(path, //opened path and name
                            uri, //remember URI for next open tries
                            path, f, null, blength);
                    return;
                } catch (Exception ex) {
                    tried_file=true;//file was not able to open, try URI from next step
                    original_errormessage=ex.getMessage();
                }
            }
        }

        //try to open URI
        InputStream fin=null;
        // Default name for a stream: the Uri path. Only content Uris may replace it with the
        // provider's display name.
        String filename=data.getPath();
        long blength=0;
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
            try {
                URL url = new URL(data.toString());
                final URLConnection urlc = url.openConnection();
                // Android refuses network access on the main thread, so the connection is made on a
                // thread of its own while this one waits for it.
                final Object[] got = new Object[1];
                Thread connect = new Thread(new Runnable() {
                    public void run() {
                        try { got[0] = urlc.getInputStream(); } catch (Exception ex) { got[0] = ex; }
                    }
                });
                connect.start();
                connect.join();
                // The one-slot array carries either the stream or the exception out of the worker
                // thread. The exception is rethrown here so that the catch below records its
                // message.
                if (got[0] instanceof Exception) throw (Exception) got[0];
                fin = (InputStream) got[0];
                blength = urlc.getContentLength();//content length can be -1 when unknown
                // A negative or zero length from the server is stored as 0.
                if (blength<=0) blength=0;
            } catch (Exception ex) {
                original_errormessage=ex.getMessage();
            }
        // Also reached for file paths that failed above and for http downloads that failed. Each
        // failure overwrites original_errormessage, so the message reported comes from the last
        // attempt.
        if (fin==null)
            try {
                fin = cr.openInputStream(data);
            } catch (Exception ex) {
                original_errormessage=ex.getMessage();
            }
        if (fin!=null) {
            if ("content".equals(scheme)) {
                String displayName=getDisplayName(cr, data);
                //prefer the display name reported by the content provider
                if (displayName!=null && displayName.length()>0) filename=displayName;
            }
            // When the provider gives a descriptor, its length replaces any length found earlier.
            // Any exception is ignored and blength keeps its earlier value.
            try (AssetFileDescriptor assetFileDescriptor = cr.openAssetFileDescriptor(data, "r")) {
                if (assetFileDescriptor!=null) blength = assetFileDescriptor.getLength();
            } catch (Exception ex) {
            }
            // An empty path and a null file tell the view to read from the stream fin.
            view.CallOpenFile(filename,//use just filename as original path
                    uri, //remember URI for next open tries
                    "", null, fin, blength);

        } else {
            //all tries failed

            SchemataCAD_View.MustShowErrorMessage=999999;
            // Nothing could be opened, so the error is passed to the view through its static
            // fields. Example: a failed direct read of /sdcard/a.dwg in English gives ErrorFile
            // "Access denied or path is invalid: "/sdcard/a.dwg"".
            SchemataCAD_View.MustShowErrorString = original_errormessage;
            SchemataCAD_View.ErrorFile = "";
            if (tried_file) SchemataCAD_View.ErrorFile += (IsEnglish()? "Access denied or path is invalid: \"" : "P\u0159\u00edstup odep\u0159en nebo cesta nen\u00ed platn\u00e1: \"");
            SchemataCAD_View.ErrorFile += data.getPath()+"\"";
            view.CloseProgressDialog();
            SchemataCAD_View.MustReloadMenu=true;
            // postInvalidate makes the view redraw so that it can show the error.
            view.postInvalidate();
            return;
        }
    }

	/**
	 * Builds the long-press menu. Its IDs are handled by CallMenuCommands, and the two zoom
	 * entries zoom around the pressed point in view.start_x and view.start_y.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        boolean isEnglish=IsEnglish();
		menu.setHeaderTitle("");
		menu.add(0, menu_zoom_in_point, 0, (isEnglish? "Zoom in" : "P\u0159ibl\u00ed\u017eit")).setIcon(R.attr.actionBarWidgetTheme);
		menu.add(0, menu_zoom_out_point, 0, (isEnglish? "Zoom out" : "Odd\u00e1lit")).setIcon(R.attr.actionBarTabTextStyle);
		menu.add(0, menu_call, 0, "Menu...");
		menu.add(0, menu_cancel, 0, (isEnglish? "Cancel" : "Storno"));
		}

    public boolean onContextItemSelected(MenuItem menitem)
	{
		// The context menu and the options menu share one dispatcher.
		return CallMenuCommands(menitem);
	}
	
	@Override
    public void onDestroy()
    {
        // Closes the view's progress dialog so that no dialog stays attached to the destroyed
        // activity.
        if (view!=null) view.CloseProgressDialog();
		super.onDestroy();
	}

    /**
     * Returns false only for Czech ("cs") or Slovak ("sk"); any other language, such as "de",
     * gives true.
     */
    static boolean IsEnglish(){
        String lang=Locale.getDefault().getLanguage();
        int iLang=1;
        if (lang.equals("cs") || lang.equals("sk")) iLang=2;
        return (iLang==1);
    }

    /**
     * Returns true when read permission is already granted. Otherwise it starts an asynchronous
     * request and returns false; the answer comes later in onRequestPermissionsResult. Because
     * callers stop on false, the user has to choose the action again after granting.
     */
    public boolean EnableRead() {
        if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // the rationale result is not used
            shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE);

                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                    return false;
                }


        }

    /**
     * An empty grantResults array means the request was cancelled and is handled like a denial. A
     * grant needs no action. When no rationale may be shown, the user is sent to app settings.
     * Otherwise, while write permission is still denied, a retry/exit dialog is offered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isEnglish = IsEnglish();
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {

                    // Two options in this dialogue: (1) Go to Settings or (2) Try Again (if "Deny" was selected)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // Shown when the system will not display the request again. The dialog
                        // cannot be cancelled, so its only way out is the settings button.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(isEnglish ?
                                "Change Permissions in Settings" :
                                "Zm\u011Bnit opr\u00e1vn\u011bn\u00ed v nastaven\u00ed");
                        builder.setMessage("" + (isEnglish ?
                                "\nClick SETTINGS to Manually Set\n"
                                        + "Permissions to use Database Storage" :
                                "\nStiskn\u011bte NASTAVEN\u00cd pro ru\u010dn\u00ed nastaven\u00ed opr\u00e1vn\u011bn\u00ed"
                        ))
                                .setCancelable(false)
                                .setPositiveButton((isEnglish ?
                                        "SETTINGS" :
                                        "NASTAVEN\u00cd"),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                                // Opens this app's system details page, where the
                                                // permission can be granted by hand.
                                                startActivityForResult(i, 1000);
                                            }
                                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                        // Permission not successfully set - Try Again
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // Offered when a rationale may still be shown and write permission is
                        // denied.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setTitle( isEnglish ?
                                "Second Chance" :
                                "Opakovan\u00fd dotaz");

                        builder
                                .setMessage( isEnglish ?
                                        "Click RETRY to Set Permissions to Allow\n\n"
                                                + "Click EXIT to the Close App" :
                                        "Stiskn\u011bte ZNOVU pro nastaven\u00ed opr\u00e1vn\u011bn\u00ed\n\n"
                                                + "Stiskn\u011bte KONEC pro ukon\u010den\u00ed aplikace"
                                )

                                .setPositiveButton( isEnglish ?
                                        "RETRY" :
                                        "ZNOVU",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Restarts this activity with CLEAR_TOP and
                                                // NEW_TASK. The new onCreate requests permission
                                                // again through EnableRead when nothing is open.
                                                CheckPermision=true;
                                                Intent intent=new Intent(SchemataCAD.this, SchemataCAD.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton( isEnglish ?
                                        "EXIT" :
                                        "KONEC",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Ends this activity.
                                                finish();
                                                dialog.cancel();
                                                CheckPermision=true;
                                            }
                                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * Item IDs shared by the options menu and the context menu and dispatched in CallMenuCommands.
     * Each value differs from the others.
     */
    static final int menu_open     =108;
    static final int menu_call     =117;
    static final int menu_exit     =109;
    static final int menu_about    =107;
    static final int menu_settings =114;
    static final int menu_zoom_in  =104;
    static final int menu_zoom_out =105;
    static final int menu_cancel   =113;
    static final int menu_zoom_in_point   =111;
    static final int menu_zoom_out_point  =112;
    static final int menu_sel_all  =106;
    static final int menu_fonts  =115;
    static final int menu_layers  =116;
    static final int menu_next     =101;
    static final int menu_prev     =100;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Settings are read from the preferences only on the first creation in the process. Later
        // instances reuse the static values.
        if (!WasFirstCreate){
            WasFirstCreate=true;
            ReloadSettings();
        }
        super.onCreate(savedInstanceState);
        // Each instance gets a new view, while the static MyLibrary wrapper is created only once
        // per process.
        view=new SchemataCAD_View(this);
        if (SchemataCAD_View.MyLibrary==null)
            SchemataCAD_View.MyLibrary=new SchemataCADView();
        if (NativeIsLoaded)
        {SchemataCADView.RealView=null;}
        setContentView(view);
        // Without the native library nothing can be shown, so a dialog reports an unsupported
        // processor. Both its cancel button and cancelling the dialog end the process with exit
        // code 1.
        if (!NativeIsLoaded) {
            boolean isEnglish=IsEnglish();
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(isEnglish ? "Error" : "Chyba");
            dlg.setMessage(isEnglish ?
                    "Error - Unsupported Processor Type\n\n" +
                            "Only ARMv7/ARMv8/x86/x64 processors are supported." :
                    "Chyba - Nepodporovan\u00fd typ procesoru.\n\n" +
                            "Jsou podporov\u00e1ny pouze ARMv7/ARMv8/x86/x64 procesory.");
              dlg.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.exit(1);
                        }
                    });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(1);
                }
            });
            dlg.create().show();
        }
        //disable vibrating on item click
        view.setHapticFeedbackEnabled(false);
        view.setLongClickable(true);
        // The listener always returns true, so the click is consumed. Long clicks are ignored
        // during a move and in the ZOOM and LONG_CLICK modes. LONG_CLICK is set before the menu
        // opens, and the context menu appears only when a drawing is loaded.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (view.mode != SchemataCAD_View.NONE) {//outside basic mode, long click is ignored while moving
                    if (view.IsMoveMode) return true;
                }
                if (view.mode==SchemataCAD_View.ZOOM) return true;
                if (view.mode==SchemataCAD_View.LONG_CLICK) return true;
                view.mode=SchemataCAD_View.LONG_CLICK;//use this mode to know later, that this was "long click" event
                if (NativeIsLoaded)
                    if (SchemataCADView.IsDrawing() != 0) {
                        registerForContextMenu(view);
                        openContextMenu(v);
                        return true;
                    }
                return true;
            }
        });

        // On Android 6 and later, read permission is requested at startup only when neither a file
        // nor a Uri has been opened yet.
        if (CurrentOpenedFile==null || CurrentOpenedFile=="")
        if (CurrentOpenedUri==null || CurrentOpenedUri=="")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                EnableRead();
            }
        }

    /**
     * Runs each time the menu is about to show and enables items from the current native state.
     * The null checks are needed because these items exist only in the menu built while a drawing
     * is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!NativeIsLoaded) return false;
        MenuItem mi = menu.findItem(menu_prev);
        if (mi != null) mi.setEnabled(SchemataCADView.EnablePrevPage()!=0);
        mi = menu.findItem(menu_next);
        if (mi != null) mi.setEnabled(SchemataCADView.EnableNextPage()!=0);
        mi = menu.findItem(menu_zoom_in);
        if (mi != null) mi.setEnabled(SchemataCADView.IsDrawing() != 0);
        mi = menu.findItem(menu_zoom_out);
        if (mi != null) mi.setEnabled(SchemataCADView.IsDrawing() != 0);
        mi = menu.findItem(menu_sel_all);
        if (mi != null) mi.setEnabled(SchemataCADView.IsDrawing() != 0);
        mi = menu.findItem(menu_fonts);
        if (mi != null) mi.setEnabled(SchemataCADView.IsDrawing() != 0);
        mi = menu.findItem(menu_layers);
        if (mi != null) mi.setEnabled(SchemataCADView.IsDrawing() != 0);
        return super.onPrepareOptionsMenu(menu);
    }

        /**
         * The value IsDrawing() had when the options menu was last built; ReloadMenu compares it
         * with the current state.
         */
        int MenuMode = 0;
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            if (!NativeIsLoaded) return false;
                boolean isEnglish = IsEnglish();
                 MenuMode = SchemataCADView.IsDrawing();

                    MenuInflater inflater = getMenuInflater();

                    inflater.inflate(R.dimen.abc_action_bar_content_inset_material, menu);
                if (MenuMode == 1) {
                    menu.add(0, menu_prev, 0, (isEnglish ? "当前页" : "Předchozí")).setIcon(R.attr.actionBarTabStyle);
                    menu.add(0, menu_zoom_in, 0, (isEnglish ? "放大" : "Přiblížit")).setIcon(R.attr.actionBarWidgetTheme);
                    menu.add(0, menu_zoom_out, 0, (isEnglish ? "缩小" : "Oddálit")).setIcon(R.attr.actionBarTabTextStyle);
                    menu.add(0, menu_next, 0, (isEnglish ? "下一页" : "Další")).setIcon(R.attr.actionButtonStyle);
                }
                menu.add(0, menu_exit, 0, (isEnglish ? "意见反馈" : "Konec")).setIcon(R.attr.actionBarItemBackground);
                menu.add(0, menu_open, 0, (isEnglish ? "打开文件" : "Otevřít...")).setIcon(R.attr.actionBarTheme);
                menu.add(0, menu_about, 0, ( isEnglish ? "隐私协议" : "O programu..." )).setIcon(R.attr.actionBarDivider);
                menu.add(0, menu_settings, 0, (isEnglish? "设置" : "Nastavení..." )).setIcon(R.attr.actionDropDownStyle);
                if (MenuMode == 1) {
                    menu.add(0, menu_sel_all, 0, ( isEnglish ? "展示全部" : "Zobraz vše" ));
                    menu.add(0, menu_fonts, 0, ( isEnglish ? "使用字体" : "Použitá písma" ));
                    menu.add(0, menu_layers, 0, ( isEnglish ? "图层" : "Hladiny" ));
                }
                PublicMenu=menu;
                return true;
            }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return CallMenuCommands(item);
    }

    /**
     * Rebuilds the options menu only when the drawing state no longer matches MenuMode. Example:
     * MenuMode 0 with IsDrawing() now 1 passes both checks, so the menu is cleared and built again
     * with the drawing items. With no view it always rebuilds.
     */
    void ReloadMenu()
    {
        if (!NativeIsLoaded) return;
        if (view != null)
        {
            if (MenuMode == 0 && SchemataCADView.IsDrawing() == 0) return;
            if (MenuMode == 1 && 1 == SchemataCADView.IsDrawing()) return;
        }
        if (PublicMenu!=null)
        {
        	// The menu is cleared before it is refilled, so items are not added twice.
        	PublicMenu.close();
        	PublicMenu.clear();
        	onCreateOptionsMenu(PublicMenu);
    	}
	}
    
    /**
     * Builds the program name from a string resource, followed by a localised "version" line. If
     * the package lookup fails, the version part is empty.
     */
    String GetProgramNameAndVersion()
    {
    	String version = "";
    	try {
    		PackageManager packageManager = getPackageManager();
    		PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
    		version = packageInfo.versionName;
    		}
    	catch (Exception ex) {}
    	boolean isEnglish=IsEnglish();
    	return (getResources().getString(com.tumu.android.comm.R.dimen._102sdp)+(isEnglish? "\nversion " : "\nverze ")+version);
    }

    /**
     * Handles both menus and returns true for every ID, unknown ones included, so each selection
     * counts as handled.
     */
    public boolean CallMenuCommands(MenuItem item)
    {
        switch (item.getItemId())
        {
        	case menu_cancel:
        	break;
        	case menu_exit:
			// This entry opens the feedback screen.
			FeedbackActivity.Companion.start(this);
        	break;
            case menu_settings:

                Intent intent = new Intent(this, PrefsActivity.class);
                // Request code 8888 makes onActivityResult reload settings and redraw.
                startActivityForResult(intent,8888);
            break;
            case menu_prev:
                view.CallPagePrev();
            break;
            case menu_next:
                view.CallPageNext();
            break;
            case menu_zoom_in:
                // Zooms around the centre of the static bitmap; for an 800x600 bitmap that is
                // (400, 300).
                view.CallZoomIn(SchemataCAD_View.mBitmap.getWidth()/2,SchemataCAD_View.mBitmap.getHeight()/2);
            break;
            case menu_zoom_out:
                view.CallZoomOut(SchemataCAD_View.mBitmap.getWidth()/2,SchemataCAD_View.mBitmap.getHeight()/2);
            break;
            case menu_zoom_in_point:
                // Zooms around the point saved by the view when the long press started.
                view.CallZoomIn(view.start_x,view.start_y);
            break;
            case menu_zoom_out_point:
                view.CallZoomOut(view.start_x,view.start_y);
            break;
            case menu_sel_all:
                view.CallZoomAll();
            break;
            case menu_fonts:
            {
                String loaded_fonts="";
                // The native font lists are indexed from 0 and end at the first empty string.
                // Example: "A", "B", "" gives "A, B".
                for (int I=0;;I++){
                    String ft = SchemataCADView.GetUsedFonts(I);
                    if (ft.length()==0) break;
                    if (I!=0) loaded_fonts+=", ";
                    loaded_fonts+=ft;
                }
                String missed_fonts="";
                for (int I=0;;I++){
                    String ft = SchemataCADView.GetMissingFonts(I);
                    if (ft.length()==0) break;
                    if (I!=0) missed_fonts+=", ";
                    missed_fonts+=ft;
                }
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                boolean is_english=IsEnglish();
                dlg.setTitle((is_english? "Used fonts" : "Použitá písma"));
                String message="";
                // Missing fonts come first and loaded fonts second, separated by a blank line only
                // when both are present. If both lists are empty, the message is empty.
                if (missed_fonts.length()!=0) {
                    message+=(is_english? "Missing fonts" : "Chybějící písma")+": "+missed_fonts;
                    if (loaded_fonts.length()!=0) message+="\n\n";
                }
                if (loaded_fonts.length()!=0) message+=(is_english? "Loaded fonts" : "Načtená písma")+": "+loaded_fonts;
                dlg.setMessage(message);
                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }
            break;
            case menu_layers:
            {
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                boolean is_english=IsEnglish();
                int cnt=0;
                // Counts layers up to the first index whose flags are 0; that count sizes both
                // arrays.
                for (;;++cnt) if (SchemataCADView.GetLayerFlags(cnt)==0) break;
                CharSequence[]  str=new CharSequence[cnt];
                final boolean[] checkedItems = new boolean[cnt];
                if (cnt==0){
                    dlg.setMessage(is_english? "no layers" : "žádné hladiny");
                }
                else{
                    for (int I=0;I<cnt;++I){
                        str[I]=SchemataCADView.GetLayerName(I);
                        // 0x20000000 is the layer visibility flag
                        checkedItems[I]=(SchemataCADView.GetLayerFlags(I)& 0x20000000)!=0;
                    }
                    // The dialog writes each toggle into checkedItems, so the listener can stay
                    // empty and the OK handler reads the array.
                    dlg.setMultiChoiceItems(str, checkedItems,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {

                                }
                            });
                }
                // A final copy of the count, so the anonymous OK handler can use it.
                final int fcnt=cnt;
                dlg.setTitle((is_english? "Layers" : "Hladiny"));
                dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Compares each layer's 0x20000000 bit with its checkbox and writes back
                        // only the layers that differ. Example: a visible layer that was unchecked
                        // gets SetLayerFlags(i, 0, 0x20000000). The bitmap is regenerated only if
                        // some layer changed.
                        boolean refresh_view=false;
                        for (int I=0;I<fcnt;++I) {
                            int flags=SchemataCADView.GetLayerFlags(I)& 0x20000000;
                            int flags2=checkedItems[I]? 0x20000000 : 0;
                            if (flags!=flags2) {
                                SchemataCADView.SetLayerFlags(I, flags2, 0x20000000);
                                refresh_view=true;
                            }
                        }
                        if (refresh_view){
                            view.GenerateBitmap();
                            view.invalidate();
                        }
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }
            break;
            case menu_call:
                // Lets the long-press menu open the full options menu.
                openOptionsMenu();
            break;

            case menu_open:

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // While a permission request is pending, the file dialog is not opened; the
                    // user must choose Open again.
                    if (!EnableRead()) break;
                }

                fileDialogIntent=new Intent(SchemataCAD.this,FileDialog.class);
                String lastpath="";
                // Takes the folder of the current file by scanning back to the last '/' or '\\'.
                // Example: "/sdcard/plans/a.dwg" gives "/sdcard/plans", while "/a.dwg" gives "",
                // which falls through to the saved LastPath.
                for(int I=CurrentOpenedFile.length(); I>0; --I) if (CurrentOpenedFile.charAt(I-1)=='/' || CurrentOpenedFile.charAt(I-1)=='\\') {lastpath=CurrentOpenedFile.substring(0,I-1);break;}
                if (lastpath.length()==0){
                    // LastPath is kept in the private "mysettings" file, not in the default
                    // preferences that ReloadSettings reads.
                    final SharedPreferences settings = this.getSharedPreferences("mysettings", MODE_PRIVATE);
                    lastpath=settings.getString("LastPath", "");
                    if (lastpath.length()==0) lastpath=Environment.getExternalStorageDirectory().getPath();
                }
                File f=new File(lastpath);
                // A start folder that is not a readable directory is replaced by the external
                // storage root.
                if (f.isDirectory()) {
                    if (!f.canRead()) lastpath = Environment.getExternalStorageDirectory().getPath();
                }
                else {
                    lastpath = Environment.getExternalStorageDirectory().getPath();
                }
                fileDialogIntent.putExtra("START_PATH",lastpath);
                fileDialogIntent.putExtra("CAN_SELECT_DIR",false);                
                // Only these extensions are offered. The chosen path comes back under request code
                // 7777 as RESULT_PATH.
                String extensions[]={"sch","dwg","dxf"};                
                fileDialogIntent.putExtra("FORMAT_FILTER", extensions);                
                fileDialogIntent.putExtra("IS_ENGLISH", IsEnglish());
                startActivityForResult(fileDialogIntent, 7777);
            
            break;
            case menu_about:
                // Opens the text screen with argument 0.
                ShowTxtActivity.Companion.jumpShowTxtActivity(this,0x00);
            break;
        }
        return true;
    	}
    
    /**
     * Intent for the file chooser, rebuilt on each Open command.
     */
    private Intent fileDialogIntent;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen has returned, whatever its result code, so preferences are reloaded
        // and the drawing is redrawn.
        if (requestCode==8888)
        {
            ReloadSettings();
            view.GenerateBitmap();
            view.invalidate();
        }
        else if (requestCode == 7777 && resultCode==RESULT_OK)
        {
            String selectedpath=data.getStringExtra("RESULT_PATH");
            // Saves the chosen file's parent folder as LastPath, found with the same backward
            // scan. Example: "/sdcard/plans/b.dxf" stores "/sdcard/plans".
            for(int I=selectedpath.length(); I>0; --I) if (selectedpath.charAt(I-1)=='/' || selectedpath.charAt(I-1)=='\\') {
                final SharedPreferences settings = this.getSharedPreferences("mysettings", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("LastPath", selectedpath.substring(0,I-1));
                editor.commit();
                break;
            }
            //Open the selected path by starting a new activity via Uri and finish this activity
            view.MainActivity.finish();
            // Starts the app's launch activity with CLEAR_TOP and the chosen path as data. A bare
            // path parses to a Uri with no scheme, so the new instance's onStart reads it directly
            // as a file.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setData(Uri.parse(selectedpath));
            startActivity(i);
        }
    }

    static boolean BlockAllLibraryCalls;
    /**
     * Set only by the static initializer; most methods return early or show the processor error
     * while it is false.
     */
    static boolean NativeIsLoaded;

    static {
        // Runs once when the class is initialised. A load failure is printed to stderr and
        // NativeIsLoaded stays false.
        try {
            System.loadLibrary( "sch_viewer" );
            NativeIsLoaded=true;
        } catch( UnsatisfiedLinkError | Exception ex ) {
            System.err.println( "Native code library failed to load.\n" + ex );
        }
    }

}
