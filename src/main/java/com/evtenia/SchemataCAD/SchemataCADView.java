/*
 * Declares the native drawing, zoom, paging and layer functions, plus static callbacks that native
 * code calls back into Java. The callbacks share static state: RealView supplies the progress
 * dialog, CurrentFileName gives the folder for companion files, and isf or iss is the input
 * source. file_read and file_seek use isf when it is set and otherwise the iss byte array, whose
 * cursor is iss_pos.
 */
package com.evtenia.SchemataCAD;

import android.graphics.Bitmap;

import java.io.RandomAccessFile;

class SchemataCADView {
	public static SchemataCAD_View RealView=null;
	public static RandomAccessFile isf=null;
	public static byte[] iss=null;
	/**
	 * Cursor into iss. file_read advances it and file_seek sets it.
	 */
	public static int iss_pos=0;
	public static String CurrentFileName="";
	public static native int IsDrawing();
	public static native int GetArchitecture();
	public static native int GetDebugStatus();
	public static native int GetLayerFlags(int LayerNumber);
	public static native boolean SetLayerFlags(int LayerNumber,int NewFlags,int Mask);
	public static native String GetLayerName(int LayerNumber);
	public static native void SetScreenSize(int ScreenX,int ScreenY,int ScrollerSize,int MarginSize);
	public static native int SchDraw(Bitmap bm,int BlackBackground,int LinesMinWidth,int IsEnglish,int OnlySaturatedColors,int ShowHiddenLayers);
	public static native int SchOpenFile(String fn,int Length);
	public static native void SchClose();
	public static native double GetZoom();
	public static native double SetZoom(double ZoomLevel,int FocusX,int FocusY);
	public static native void SchZoomAll();
	public static native void SchZoomIn(int FocusX,int FocusY);
	public static native void SchZoomOut(int FocusX,int FocusY);
	public static native void SchPageNext();
	public static native void SchPagePrev();
	public static native int EnableNextPage();
	public static native int EnablePrevPage();
	public static native int[] SchScrollTo(int ScreenX,int ScreenY);
	public static native int[] ReCreateScroller(int BMP_X,int BMP_Y);
	public static native String GetDocTitle();
	public static native String GetUsedFonts(int Index);
	public static native String GetMissingFonts(int Index);
////////////////Callbacks from native code///////////////////////////////////
	private static int update_progress(int Pos)
	{
	 // Passing -1 as Max updates only the position and leaves the dialog's maximum unchanged.
	 return(update_progress_my(Pos,-1));
	}
	static int update_progress_my(int Pos,int Max)
	{
	 // Returns 0 whenever SchemataCAD.IsOpening is false and 1 otherwise, even when there is no
	 // dialog to update.
	 if(!SchemataCAD.IsOpening) return(0);
	 if(RealView!=null)
	  {
	   if(RealView.ProgressDlg!=null)
	    {
	     RealView.ProgressDlg.setProgress(Pos);
	     if(Max>=0) RealView.ProgressDlg.setMax(Max);
	    }
	  }
	 return(1);
	}
	private static int file_load(byte[] rom_buffer, int rom_buffer_size, String fName)
	 { String path="";
	   if(CurrentFileName.length()!=0)
	    {
	     int i0;
	     // Scans backwards to the last '/' or '\', leaving i0 one past it so the separator is
	     // kept. For example, "/sd/a/b.sch" gives "/sd/a/". With no separator, i0 reaches 0 and
	     // the prefix is empty.
	     for(i0=CurrentFileName.length();i0>0;i0--)
	      if((CurrentFileName.charAt(i0-1)=='/')||(CurrentFileName.charAt(i0-1)=='\\')) break;
	     path=CurrentFileName.substring(0,i0);
	    }
	   path+=fName;
	   int fLen=TryLoadFile(rom_buffer,rom_buffer_size,path);
	   if(fLen>0) return(fLen);
	   // Falls back to FolderSHX, adding a trailing slash if missing, so "/fonts" plus "x.shx"
	   // gives "/fonts/x.shx".
	   path=SchemataCAD.FolderSHX;
	   if(path.length()>0)
	    {
		 if(path.charAt(path.length()-1)!='/') path=path+'/';
		}
	   path+=fName;
	   fLen=TryLoadFile(rom_buffer,rom_buffer_size,path);
	   return(fLen);
	 }
	/**
	 * Returns the file length on success. It returns 0 on any failure, including a file larger
	 * than the buffer or a short read.
	 */
	private static int TryLoadFile(byte[] rom_buffer, int rom_buffer_size, String fName)
	 { int fRes;
	   RandomAccessFile fis=null;
	   try
	    {
		 fis=new RandomAccessFile(fName,"r");
		}
	   catch (Exception e)
	    { return(0); }
	   long fLen;
	   try
	    {
	     fLen=fis.length();
		}
	   catch (Exception e)
	    {
		 try
		  {
		   fis.close();
		  }
		 catch (Exception e2) {}
	     return(0);
		} 
	   if(fLen<=rom_buffer_size)
	    { try
         {
          // A single read call. If it returns fewer bytes than fLen, the code falls through to
          // close the file and return 0.
          fRes=fis.read(rom_buffer);
	     }
        catch (Exception e)
         {
          try
           {
            fis.close();
		   }
	      catch (Exception eo) {}  
	      return(0);
         }
    	  if(fLen==fRes) { try { fis.close(); } catch (Exception e) {} return((int)fLen); }
	    }
	   try
	    {
		 fis.close();
		}
       catch (Exception e) {} 
	   return(0);
	 }
	private static int file_read(byte[] buffer,int elems)
	 {
  	  if(isf!=null)
	   {
	    try
		 {
	      // Reads up to buffer.length bytes, ignoring elems. Per RandomAccessFile.read, it returns
	      // -1 at end of file, and 0 on an exception.
	      int res=isf.read(buffer);
		  return(res);
		 }
	    catch (Exception e) {}
       return(0);
	  }
	 if(iss!=null)
	  {
	   int i0;
	   // Clamps to the remaining bytes. With length 10, iss_pos 8 and elems 5, only 2 bytes are
	   // copied.
	   if(elems>iss.length-iss_pos) elems=iss.length-iss_pos;
	   for(i0=0;i0<elems;i0++) buffer[i0]=iss[iss_pos++];
	   return(elems);
	  }
	 return(0);
	 }
	private static int file_seek(int pos)
	 {
	  if(isf!=null)
	   {
	    try
		 {
	      isf.seek(pos);
		  return(1);
		 }
	    catch (Exception e) {}
       return(0);
	  }
	 if(iss!=null)
	  {
	   // A position at or past the end of iss is rejected with 0 and leaves iss_pos unchanged.
	   if(pos<iss.length)
	    {
		 iss_pos=pos;
		 return(1);
		}
	   else return(0);
	  }
	 return(0);
	}	

}
