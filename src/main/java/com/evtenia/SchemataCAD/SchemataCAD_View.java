/*
 * Shows a drawing that the static SchemataCADView library renders into one shared bitmap, and
 * turns touch gestures into library scroll and zoom calls. Opening a file runs on a worker thread.
 * CallOpenFile shows a progress dialog, and MyCallOpenFile closes the old document, buffers the
 * input in memory, calls SchOpenFile and then sets static flags. onDraw runs on the UI thread and
 * consumes those flags: the error dialog, zoom to fit and menu reload. It also rebuilds the bitmap
 * when needed and draws it. The page and zoom methods all follow the same order: library call,
 * UpdateScrollerInfo, GenerateBitmap, invalidate.
 */
package com.evtenia.SchemataCAD;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.tumu.android.comm.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

class SchemataCAD_View extends View{

	SchemataCAD MainActivity;
	public SchemataCAD_View(SchemataCAD context) {
		
		super(context);
		
		MainActivity=context;

	}
	

	static SchemataCADView MyLibrary;	
	
	/**
	 * Six scroller values returned by ReCreateScroller and SchScrollTo; entries 4 and 5 are read
	 * as the scroll position when a drag starts.
	 */
	static int[] ScrollInfo = new int[6];

    	/**
    	 * Starts at 10x10, which can never match the view because CheckBitmapSize clamps both
    	 * sides to at least 100, so the first CheckBitmapSize always recreates it at full view
    	 * size.
    	 */
    	static Bitmap mBitmap = Bitmap.createBitmap(10,10,Bitmap.Config.ARGB_8888);
    	
    	/**
    	 * Refreshes ScrollInfo from the library after the view moves, zooms or resizes; skipped
    	 * when the native library is not loaded.
    	 */
    	void UpdateScrollerInfo(){
        	
    		if (!SchemataCAD.NativeIsLoaded) {
                return;
            }
    		
    		if ((mBitmap!=null)) {
            	
            	ScrollInfo=SchemataCADView.ReCreateScroller(0, 1);
            	
            }    		
    	}
	
	/**
	 * Scroller thickness and margin in pixels, computed once from the display dpi on the first
	 * bitmap rebuild; zero means not yet computed.
	 */
	static int ScrollerSize=0;
	static int MarginSize=0;
	
	/**
	 * Last value from SchemataCADView.IsDrawing(); a change forces CheckBitmapSize to rebuild the
	 * bitmap.
	 */
	static int LastDocumentMode=2;
	
	/**
	 * Language captured when the bitmap was created and passed to SchDraw, so drawing uses the
	 * language current at the last rebuild.
	 */
	static boolean mBitmap_is_english=true;
	
	/**
	 * Set by the worker thread and consumed by onDraw on the UI thread. A nonzero
	 * MustShowErrorMessage opens the error dialog once, ZoomAllAndSetTitle triggers one
	 * CallZoomAll, and MustReloadMenu triggers one ReloadMenu; each is reset before it is acted
	 * on.
	 */
	static int MustShowErrorMessage=0;
	static String ErrorFile="";
	static String MustShowErrorString=null;
	static boolean ZoomAllAndSetTitle=false;
	
	static boolean MustReloadMenu=false;

	/**
	 * Non-null only while an open is in progress; created by CallOpenFile and cleared by
	 * CloseProgressDialog.
	 */
	public ProgressDialog ProgressDlg=null;

	void CloseProgressDialog(){
		
		if (ProgressDlg!=null){
			
			// Drops the reference that MyCallOpenFile set, before the dialog is dismissed.
			SchemataCADView.RealView=null;
			
			ProgressDlg.dismiss();
			ProgressDlg=null;
			
		}
		
	}
	
	ProgressDialog CheckProgressDialog(String Title){
		
		// Stopping the dialog, by Cancel, back or dismissal, clears SchemataCAD.IsOpening. That
		// makes the read loop in MyCallOpenFile abandon its buffer and skip SchOpenFile.
		ProgressDialog ShowDlg=new ProgressDialog(MainActivity){
			 @Override
			    public void onStop(){
				 
			        SchemataCAD.IsOpening=false;
			        
			    }
		};
		
		boolean is_english=SchemataCAD.IsEnglish();
		
		String Msg=is_english?"opening file...":"otevírá se soubor...";
		
		ShowDlg.setTitle(Title);
		ShowDlg.setMessage(Msg);
		ShowDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Progress runs 0 to 100 here; MyCallOpenFile also reports against a maximum of 10000 when
		// the input length is unknown.
		ShowDlg.setProgress(0);
		ShowDlg.setMax(100);
		ShowDlg.setCancelable(true);
		
		String ButtonTitle=is_english?"Cancel":"Zrušit";
		
		ShowDlg.setButton(ButtonTitle,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
    			SchemataCAD.IsOpening=false;
                dialog.dismiss();
            }
        });		
		

		ShowDlg.show();
		
		return ShowDlg;
	}
	
	String LastTitle="";

	/**
	 * Clears the recorded path and URI before the native check, so they are reset even when the
	 * library is not loaded.
	 */
	void CallClose(){

		SchemataCAD.CurrentOpenedFile="";
		SchemataCAD.CurrentOpenedUri="";

        if (!SchemataCAD.NativeIsLoaded) return;
		
		SchemataCADView.SchClose();
		
	}
	
	/**
	 * Only trims the title and shows the dialog on the calling thread; the load itself runs in
	 * MyCallOpenFile on a new thread. A len of -1 means the length is taken from iss.available().
	 */
	void CallOpenFile(String OnlyFileTitle, String FileUri, String OnlyFilePath, RandomAccessFile isf, InputStream iss, long len){
//----------------------------------------------------------------------------------------
		
		String Title=OnlyFileTitle;
		
	 	 if (Title.length()!=0){
	
			 // Scans backwards for the last '/' or '\\' and keeps what follows. For example,
			 // "dir/sub/a.sch" stops at i=8 and yields "a.sch"; a title with no separator is kept
			 // whole.
			 for (int i=Title.length();i>0;i--){
					
				 if ((Title.charAt(i-1)=='/')||(Title.charAt(i-1)=='\\')){
					  
					  Title=Title.substring(i,Title.length());
					  
					  break;
				 	}
				}

		 	}
	 
		final String TitlePub=Title;
		
		ProgressDlg=	CheckProgressDialog(TitlePub);
		

            new Thread(new Runnable() {
                        public void run() {
                                                    
                        	MyCallOpenFile(TitlePub,FileUri,OnlyFilePath,isf,iss,len);

                        	}
                        }).start();		 
	}


	/**
	 * Runs on the worker thread started by CallOpenFile, so it repaints with postInvalidate.
	 * BlockAllLibraryCalls stays true from before the close through the whole load, which makes
	 * onDraw paint plain gray and makes GenerateBitmap and CheckBitmapSize return without touching
	 * the library.
	 */
	public void MyCallOpenFile(String TabTitle, String FileUri, String OnlyFilePath, RandomAccessFile isf, InputStream iss, long len){
//----------------------------------------------------------------------------------------
		
		SchemataCAD.BlockAllLibraryCalls=true;	
		
		// Closes the current document first; with library calls blocked, the postInvalidate that
		// follows paints gray instead of the old drawing.
		CallClose();
		
		this.postInvalidate();

        if (!SchemataCAD.NativeIsLoaded) return;

        int result=-1;
		
		// Path, file handle and in-memory buffer are handed over through SchemataCADView's static
		// fields; SchOpenFile itself receives only the title and a length.
		SchemataCADView.CurrentFileName=OnlyFilePath;
		SchemataCADView.isf=isf;    
		SchemataCADView.iss=null;   
		SchemataCADView.iss_pos=0;   
		
		SchemataCAD.IsOpening=true;
		
		// Held only while the load runs; cleared again after SchOpenFile and in
		// CloseProgressDialog.
		SchemataCADView.RealView=this;	
		
	    long packed_len=len;    			    
		
		if (iss!=null){
			     
			  	try {
			  		
					// A length of -1 falls back to available(); if that throws, the length becomes
					// 0 and only the chunked loop is used.
					if (packed_len==-1) packed_len=iss.available();
					
				} catch (Exception e) {
				
					packed_len=0;
					
				}			    
				
				long can_we_continue=0;
				
				// Fast path: when the whole declared length is already available, read exactly
				// that many bytes into one array. The loop stops early if read returns 0 or -1,
				// and an exception discards the array and falls through to the chunked loop.
				if (packed_len>0){
					
					try {
						if (iss.available()>=packed_len) can_we_continue=packed_len;
						else can_we_continue=0;
					} catch (Exception e) {
					
						can_we_continue=0;
						
					}
					
					if (can_we_continue>0){
					    					
						SchemataCADView.iss=new byte[(int) can_we_continue];
						
						try {
							int got=0, r;
							while (got<can_we_continue && (r=iss.read(SchemataCADView.iss,got,(int) can_we_continue-got))>0) got+=r;
						} catch (Exception e) {

							SchemataCADView.iss=null;
							
						}																			    								    					
						
					}	
					
					
				}
				
				
				// Chunked path for unknown or not-yet-available lengths: reads 100000-byte blocks
				// into a growing buffer until end of stream.
				if (SchemataCADView.iss==null) {
				
					ByteArrayOutputStream ouf=new ByteArrayOutputStream();    
					
					while (true){
						
					    byte[] locbuf=new byte[100000];	
						
						int len_r=0;
						
						 try {
							len_r=iss.read(locbuf);
						} catch (Exception e) {
						
							ouf=null;					
							break;
						} 						
						
						if (len_r<0) break;
							
							else if (len_r>0) {
								
								if (packed_len>0){
								
									// Known length: percent of bytes read so far, e.g. 500000 of
									// 2000000 gives 25 out of 100.
									int perc=(int)(((long) 100*ouf.size())/packed_len);
									
									SchemataCADView.update_progress_my(perc, 100);
									
								}
								else{
									
									// Unknown length: kilobytes read modulo 10000, out of 10000,
									// so the bar wraps every 10 MB; e.g. 12345678 bytes gives
									// 2345.
									int val=(int)((ouf.size()/1000)%10000);
									
									SchemataCADView.update_progress_my(val, 10000);
									
								}
							 
								// A cancel seen here drops everything read so far and leaves the
								// loop.
								if (SchemataCAD.IsOpening) ouf.write(locbuf,0,len_r);
								else {
									
									ouf=null;							
									break;
									
								}
								
								
							}							

					}
					
					 try {
						if (ouf!=null) ouf.close();
					} catch (Exception e) {
					
						ouf=null;					
						
					} 
						
					// After a cancel iss stays null; otherwise it holds the bytes, or null when a
					// read or close failed.
					if (SchemataCAD.IsOpening){
						
						byte [] ob=null;
						
						if (ouf!=null) ob=ouf.toByteArray();
						
						SchemataCADView.iss=ob;
						
						
					}

				}
			  
				 // The input stream is closed on every path through this block, failures included.
				 try {
						iss.close();				
				    } catch (Exception e) {
					
				} 				

				// The buffer length replaces the declared length, so SchOpenFile gets the number
				// of bytes actually held.
				if (SchemataCADView.iss!=null){
					
					packed_len=SchemataCADView.iss.length;
					
				}
	
		}
		
		
		// Skipped after a cancel, which leaves result at -1 and leads to the activity restart
		// below.
		if (SchemataCAD.IsOpening){
			
			SchemataCADView.update_progress_my(0, 100);
			
			result=SchemataCADView.SchOpenFile(TabTitle,(int) packed_len);
			
		}		
		
		// Both input sources are released after the open, whatever its result.
		if (SchemataCADView.isf!=null){
			
            try { 
            	
                SchemataCADView.isf.close(); 
                
            	} 
            catch (Exception e) {
                
            	
            }			
			
			SchemataCADView.isf=null;
		}
		
		if (SchemataCADView.iss!=null){
			
			SchemataCADView.iss=null;
			
		}			
		
		// Unblocking before MustRegenerateBitmap is set lets the next onDraw rebuild and draw the
		// new document.
		SchemataCAD.BlockAllLibraryCalls=false;
		
		SchemataCAD.MustRegenerateBitmap=true;
		
		SchemataCAD.IsOpening=false;
		
		SchemataCADView.RealView=null;	
		
		CloseProgressDialog();
		    
		MustReloadMenu=true;
		
		// Result 0 records the opened file and asks onDraw for a zoom to fit. A negative result
		// finishes the activity and relaunches the package's launch intent. A positive result is
		// stored as an error code, shown later with FileUri.
		if (result!=0){
			
			if (result<0){

				MainActivity.finish();
				Intent mStartActivity = MainActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(MainActivity.getBaseContext().getPackageName());
			    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    MainActivity.startActivity(mStartActivity);
			    return;
				
			}
			else{
			
				MustShowErrorMessage=result;
				
				ErrorFile=FileUri;
				
			}
			
		}
		else{

			SchemataCAD.CurrentOpenedFile=OnlyFilePath;
			SchemataCAD.CurrentOpenedUri=FileUri;
			
			ZoomAllAndSetTitle=true;			
		}
			
			
		this.postInvalidate();
			
	}
	 
	void GenerateBitmap(){

		// Renders into mBitmap with the current display options; returns without drawing while a
		// load blocks calls or when the library is missing.
		if (SchemataCAD.BlockAllLibraryCalls) return;
		
        if (!SchemataCAD.NativeIsLoaded) return;
		
       SchemataCADView.SchDraw(mBitmap,SchemataCAD.IsBlackBackground?1:0,SchemataCAD.LinesMinWidth,mBitmap_is_english?1:0,SchemataCAD.OnlySaturatedColors?1:0,SchemataCAD.ShowHiddenLayers?1:0);
		
	}
	
    /**
     * Builds a localized message from a known code, where 999999 means MessageP is used as is;
     * unknown codes show only the generic prefix and ErrorFile. OK finishes the activity and
     * restarts it through the launch intent.
     */
    public void ShowErrorMessage(int returnCode, String MessageP){
//------------------------------------------------------------------

        boolean is_english = SchemataCAD.IsEnglish();

        AlertDialog.Builder Dialog = new AlertDialog.Builder(MainActivity);
        
        Dialog.setTitle(is_english?"Error":"Chyba");

        String SubMessage="";
        
        switch (returnCode){
        
        case 5003:
            SubMessage=is_english?"The DWG file is password protected. Opening encrypted DWG files is not supported.":"DWG soubor je zaheslovaný. Otevírání zaheslovaných DWG souborů není podporováno.";
        	break;
        case 999999:    
            SubMessage=MessageP!=null?MessageP:"?";
        	break;
        case 5005: 
            SubMessage=is_english?"Unsupported DWG version.":"Nepodporovaná verze formátu DWG.";
        	break;
        case 5006:
            SubMessage=is_english?"File is too big.":"Soubor je moc velký.";
        	break;
        case 2002:
            SubMessage=is_english?"In viewer cannot open a drawing that was saved in a lower version than 4.50 .":"V prohlížeči nelze otevřít výkres, který byl uložen v nižší verzi než 4.50 .";
        	break;
        case 2001:
        case 2999:
            SubMessage=is_english?"The viewer can not open the library file (*.kni), but only drawings (*.sch).":"V prohlížeči nelze otevřít knihovny (*.kni), ale pouze výkresy (*.sch).";
        	break;
        case 2003:
            SubMessage=is_english?"File was created in a newer version of the software. Install a newer version of this viewer.":"Soubor byl vytvořen ve vyšší verzi softwaru SchémataCAD. Nainstalujte si novější verzi prohlížeče.";
        	break;
        case 2004:
            SubMessage=is_english?"The file can not be opened because was created in a demoversion.":"Soubor nelze otevřít, protože byl vytvořený v demoverzi. Kontaktujte firmu Contoso pro otevření souboru.";
            break;
        default: break;        	
        	
        }

        String MsgPref=is_english?"Error, cannot load file. ":"Chyba, nelze otevřít soubor.";

        String Message=MsgPref+(SubMessage.length()>0?"\n\n"+SubMessage:"")+"\n\n"+ErrorFile;

        Dialog.setMessage(Message);
        
        Dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        		
        	dialog.dismiss();

			MainActivity.finish();

			Intent mStartActivity = MainActivity.getBaseContext().getPackageManager().getLaunchIntentForPackage(MainActivity.getBaseContext().getPackageName());

		    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		    MainActivity.startActivity(mStartActivity);
		    
        }
        });
        
        Dialog.show();
    }	
    
	/**
	 * Library document title followed by " - " and a resource string; with an empty document title
	 * only the resource string is returned.
	 */
	public String UpdateDocTitle(){
        
        if (!SchemataCAD.NativeIsLoaded) return "";
		
		String title=SchemataCADView.GetDocTitle();
		
		if (title.length()>0) title+=" - ";
		
		title+=getResources().getString(R.dimen._102sdp);
		
		return title;
		
	}
	
	public void CallPagePrev(){
		
		SchemataCADView.SchPagePrev();		

		UpdateScrollerInfo();
		
		GenerateBitmap();

		invalidate();
		
	}	
	
	public void CallPageNext(){
		
		
		SchemataCADView.SchPageNext();		
		
		UpdateScrollerInfo();
		
		GenerateBitmap();
		
		invalidate();
		
	}	
	

	/**
	 * x and y are view coordinates, passed straight to the library as the zoom center.
	 */
	public void CallZoomIn(int x, int y){
	
		SchemataCADView.SchZoomIn(x,y);		

		UpdateScrollerInfo();
		
		GenerateBitmap();
		
	    invalidate();
	}
	
	public void CallZoomOut(int x, int y){
		
		SchemataCADView.SchZoomOut(x,y);

		UpdateScrollerInfo();
		
		GenerateBitmap();
		
	    invalidate();
	    
	}
	
	public void CallZoomAll(){

		SchemataCADView.SchZoomAll();		

		UpdateScrollerInfo();
		
		GenerateBitmap();
		
		invalidate();
		
	    
	}
	
	 /**
	  * Rebuilds the bitmap and tells the library the screen size when regeneration is requested,
	  * the document mode changes, or the view size differs from the bitmap. Both sides are clamped
	  * to at least 100 px.
	  */
	 void CheckBitmapSize(){
//--------------------------------- 
		 
		if (SchemataCAD.BlockAllLibraryCalls) return;
		 
        if (!SchemataCAD.NativeIsLoaded) return;
		     
        int posx,posy;
        posx=getWidth();
        posy=getHeight();

		    if(posx<100)
		    {
		    	posx=100;
		    }
		    
		    if(posy<100)
		    {
		    	posy=100;
		    }	    
      	
			int NewDocumentMode=SchemataCADView.IsDrawing();
			
		    if(SchemataCAD.MustRegenerateBitmap || (NewDocumentMode!=LastDocumentMode) || (posx!=mBitmap.getWidth()) || (posy!=mBitmap.getHeight())){
		 	    
		    	SchemataCAD.MustRegenerateBitmap=false;
		    	
		    	
		    	if (ScrollerSize==0){
		    		
		    		  // Set Scroller size and margin according to DPI
		    		
			        DisplayMetrics metrics = new DisplayMetrics();
			        MainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			               
			        // About 0.8 mm in pixels, since xdpi/25.4 is pixels per millimetre; e.g. 320
			        // dpi gives 320/25.4*0.8, which is 10 px. It never goes below 5.
			        ScrollerSize=(int) (metrics.xdpi/25.4*0.8);
			        if (ScrollerSize<5) ScrollerSize=5;
			        
			        MarginSize=ScrollerSize;
			        if (MarginSize<5) MarginSize=5;
		    		
		    	}
		    	
		    	LastDocumentMode=NewDocumentMode;
		    	
			    // A new bitmap replaces the shared static one at the exact view size.
			    mBitmap = Bitmap.createBitmap(posx,posy,Bitmap.Config.ARGB_8888);
		    	
			    mBitmap_is_english=SchemataCAD.IsEnglish();
			    
				SchemataCADView.SetScreenSize(posx,posy, ScrollerSize, MarginSize);
				
				// Re-applies the current zoom centred on the view, so the library works with the
				// new size.
				SchemataCADView.SetZoom(SchemataCADView.GetZoom(), posx/2, posy/2);
		    
				UpdateScrollerInfo();
				
				GenerateBitmap();
		    
		    
		    invalidate();
		    	    
		    }

	}
    
    /**
     * Paints plain gray while a load runs or without the library. Otherwise it checks the bitmap,
     * sets the activity title only when it changed, handles the one-shot flags, then draws the
     * bitmap at the origin.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	 
    	if (SchemataCAD.BlockAllLibraryCalls){
		    canvas.drawARGB(255, 128, 128, 128);
		    return;    		
        }    
      	       
        if (!SchemataCAD.NativeIsLoaded){
    
    		   canvas.drawARGB(255, 128, 128, 128); 		    
    		   
    		   return;
    	}		

		CheckBitmapSize();
		
	   	String title=UpdateDocTitle();
	    
	    if (!LastTitle.equals(title)){
	       	
	    	LastTitle=title;
	       	MainActivity.setTitle(title);
	    }
	    
	    if (MustShowErrorMessage!=0){
	    	
	    	int ErCode=MustShowErrorMessage;
	    	
	    	MustShowErrorMessage=0;
	    	
	    	ShowErrorMessage(ErCode,MustShowErrorString);
	    	
	    }
	    
	    if (ZoomAllAndSetTitle){
	    	
	    	ZoomAllAndSetTitle=false;
	    	
	    	CallZoomAll();
	    	
	    }
	    
	    if (MustReloadMenu){

	    	MustReloadMenu=false;
	    	
	    	MainActivity.ReloadMenu();
	    	
	    }	    
	    
	    // Android screen dpi scale correction
	    
	    int new_dpi=canvas.getDensity();
	    // Matching the canvas density keeps Android from scaling the bitmap when drawing, so one
	    // bitmap pixel maps to one screen pixel.
	    if (new_dpi!=mBitmap.getDensity()){
	    	
	    	mBitmap.setDensity(new_dpi);
	    	
	    }
	    
	    canvas.drawBitmap(mBitmap, 0, 0, null );
	    
    };
	
	
	/**
	 * DRAG begins with the first finger, ZOOM with a second finger more than 5 mm away, and NONE
	 * when any finger lifts.
	 */
	static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int LONG_CLICK = 3;
    
    int mode = NONE;
    /**
     * Becomes true once a gesture passes the movement threshold; after that, every further move is
     * applied without rechecking it.
     */
    boolean IsMoveMode = false;
    
    int OldScrollerPos_cx=0;
    int OldScrollerPos_cy=0;
    
    int start_x=0;
    int start_y=0;
    
    float mid_x=0;
    float mid_y=0;

    double start_dist=0;
    
    double start_zoom=1;
    
    float zoom_pt_0_x=0;
    float zoom_pt_0_y=0;
    
    float zoom_pt_1_x=0;
    float zoom_pt_1_y=0;
    
    public final double min_move_delta_MM=1.0;  // Allow only movements greater than 1 mm
   
    /**
     * Returns false on any exception, and true after opening the options menu on a touch in
     * document mode 0. Otherwise it returns the result of View.onTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
//------------------------------------------ 
	   boolean handled=false;
	   try{     
	    
        if (!SchemataCAD.NativeIsLoaded) return false; 
	   	
    	   
       	   int action=(e.getAction() & MotionEvent.ACTION_MASK);
       	   
       	   switch (action) {
    	   
       	   case MotionEvent.ACTION_DOWN:
       		   
    		   int doc_mode=SchemataCADView.IsDrawing();
    		   
    		   if (doc_mode==0){
    		   
    			   
               	   // Open Menu
                   MainActivity.openOptionsMenu( );
                   
                   return true;
                   
    		   }
    		   
                mode = DRAG;   
                                
                // Scroll position at touch-down; moves are applied relative to it, not
                // incrementally.
                OldScrollerPos_cx=ScrollInfo[4];
                OldScrollerPos_cy=ScrollInfo[5];
                
                IsMoveMode = false;	               
                
                start_x=(int)e.getX();
                start_y=(int)e.getY();
                
                break;
       	   
           // Lifting any finger ends the gesture; the remaining finger does not resume dragging
           // until a new ACTION_DOWN.
           case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                IsMoveMode = false;	               
                
                break;            
                
               case MotionEvent.ACTION_UP:
                mode = NONE;
                IsMoveMode = false;	
                
           break;

            case MotionEvent.ACTION_POINTER_DOWN:
            	
                 // A pinch starts only when the fingers are more than 5 mm apart, which also keeps
                 // start_dist away from zero in the zoom ratio.
                 start_dist = Math.hypot(e.getX(0)-e.getX(1),e.getY(0)-e.getY(1));
                 
                 double start_dist_mm=MM_from_Pixels(start_dist);
                 
                 if (start_dist_mm>5){
                         	 
                	 zoom_pt_0_x=e.getX(0);
                	 zoom_pt_1_x=e.getX(1);

                	 zoom_pt_0_y=e.getY(0);
                	 zoom_pt_1_y=e.getY(1);
	                	 
                	 mid_x=0.5F*(zoom_pt_0_x+zoom_pt_1_x);
                	 mid_y=0.5F*(zoom_pt_0_y+zoom_pt_1_y);
                	 
                	 start_zoom=SchemataCADView.GetZoom();
                	 
                     mode = ZOOM;	               
                     IsMoveMode = false;
                     
                 }
                
                 
               break;
               
            case MotionEvent.ACTION_MOVE:                
            	
            	if (mode==DRAG){
            		
                    float dx = e.getX() - start_x;
                    float dy = e.getY() - start_y;
                    
                    double radlen=Math.hypot((int)dx,(int)dy);
                    
                    if ((IsMoveMode)|| ( MM_from_Pixels(radlen) > min_move_delta_MM)) {
                    
	                    IsMoveMode = true;
	                    
	                    // Target is the touch-down position minus the finger offset; e.g. a 30 px
	                    // drag right from scroll x 500 requests 470.
	                    ScrollInfo=SchemataCADView.SchScrollTo(OldScrollerPos_cx-(int)dx,OldScrollerPos_cy-(int)dy);
	                 
	             	   	GenerateBitmap();
	                	
	                	invalidate();
	             	   
                    }                    
                    
            	}
                else if (mode==ZOOM) {

                	float cpt_0_x,cpt_0_y;
                	float cpt_1_x,cpt_1_y;
                	
                	cpt_0_x=e.getX(0);
                	cpt_1_x=e.getX(1);

                	cpt_0_y=e.getY(0);
                	cpt_1_y=e.getY(1);
                	
                    double new_dist = Math.hypot(cpt_0_x-cpt_1_x,cpt_0_y-cpt_1_y);
                    
                    double new_dist_mm=MM_from_Pixels(new_dist);
                    
                    if (new_dist_mm>5){             
               	   
                    	// Zoom scales with finger spread: start_dist 200 px, new_dist 300 px and
                    	// start_zoom 1.5 give 2.25, centred on the current midpoint.
                    	double new_zoom=new_dist/start_dist*start_zoom;

                    	double mid_x_in=0.5*((double) cpt_0_x + (double)cpt_1_x);
                    	double mid_y_in=0.5*((double) cpt_0_y + (double)cpt_1_y);
                    	
                           		
               		  // Applied only once either finger has moved more than min_move_delta_MM from
               		  // where the pinch began.
               		  if ((IsMoveMode)||(MM_from_Pixels(Math.hypot(cpt_0_x-zoom_pt_0_x,cpt_0_y-zoom_pt_0_y))>min_move_delta_MM)||(MM_from_Pixels(Math.hypot(cpt_1_x-zoom_pt_1_x,cpt_1_y-zoom_pt_1_y))>min_move_delta_MM)) {
 
	                      	   IsMoveMode = true;
	                      	   
	                          SchemataCADView.SetZoom(new_zoom,(int)mid_x_in,(int)mid_y_in);
	             	   	
	                          UpdateScrollerInfo();
	                		
                	   	      GenerateBitmap();
	                	
                  	          invalidate();
                          
                      	}
 
                    }
                    
                }
                
                

               break;
       	   
       	   }

		    handled= super.onTouchEvent(e);
		    

	   	}
	   	
	   	catch (Exception exc)
	   	{
	   		
	 
	   		   return false;
	   		
	   	}
		    
		    return handled;
	    	  
	    
    }
   
   /**
    * Converts pixels to millimetres using horizontal dpi; e.g. 80 px at 160 dpi is 25.4*80/160 =
    * 12.7 mm. A non-positive dpi returns 0, which never passes the move thresholds.
    */
   double MM_from_Pixels(double Pixels){
	   
       DisplayMetrics metrics = new DisplayMetrics();

       MainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
       
       float dpi=metrics.xdpi;
      
       if(dpi <= 0) return 0;
       
       return 25.4*Pixels/dpi;
   
       }
   
}
