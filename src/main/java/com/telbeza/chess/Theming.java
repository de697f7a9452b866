/*
 * Installs, removes and looks up custom image themes for the chess views. installTheme copies the
 * zip entries whose names appear in `files` into the app's private files directory, and clearTheme
 * deletes those same files. Each getter returns the file from that directory when it exists,
 * otherwise the bundled resource with the same role. Both installTheme and clearTheme set the
 * static themeChanged flag on ChessBoard, ChessBoard2d and CapturedPiecesView.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import min3d.Utils;

/**
 * Class for theming support
 */
public class Theming {

	public static String TAG = "Theming";
	
	/**
	 * The only entry names installTheme will extract, and the only files clearTheme deletes.
	 */
	static String [] files = {
		"playing_background.png",
		"piece_set.png",
		"light_square.png",
		"dark_square.png",
		"light_piece.png",
		"dark_piece.png",
		"board_border.png",
	};
	
	/**
	 * Installs a theme from an InputStream (probably from a File)
	 */
	public static void installTheme(Context ctx, InputStream inputStream) 
	throws FileNotFoundException, IOException {
		ZipInputStream zipIn = new ZipInputStream(inputStream);
		ZipEntry entry;
		while((entry = zipIn.getNextEntry())!=null) {			
			Log.v("Decompress", "Unzipping "+entry.getName());
			boolean themeFile=false;
			for(int i=0; i<Theming.files.length; i++) {
				// Names must match exactly, so an entry stored as "mytheme/piece_set.png" inside a
				// folder is skipped.
				if(Theming.files[i].equals(entry.getName())) {
					themeFile=true;
					break;
				}
			}
			if(!themeFile) continue;
			Log.d(Theming.TAG, "Writing theme file "+entry.getName());			
			// Each file is written under its entry name in getFilesDir(), replacing any file left
			// by a previous theme; the getters look there too.
			FileOutputStream out=new FileOutputStream(ctx.getFilesDir()+"/"+entry.getName());			
			try {
				// Copies the current entry in 512-byte chunks until read returns -1 at the end of
				// the entry.
				byte[] buffer=new byte[512];
				int count;
				count=zipIn.read(buffer);
				while(count!=-1) {
				   out.write(buffer, 0, count);
				   count=zipIn.read(buffer);
				}
				zipIn.closeEntry();
			} finally {
				// Closes the output file even if reading the entry fails midway.
				out.close();
			}
		}
		zipIn.close();
		// Set only after every entry is processed, so the flags are not raised when extraction
		// throws.
		ChessBoard.themeChanged=true;
		ChessBoard2d.themeChanged=true;
		CapturedPiecesView.themeChanged=true;		
	}
	
	public static void clearTheme(Context ctx) {
		for(int i=0; i<Theming.files.length; i++) {
			File file = new File(ctx.getFilesDir()+"/"+Theming.files[i]);
			// Files that are missing are skipped; once the files are gone, the getters fall back
			// to the bundled resources.
			if(file.exists()) file.delete();
		}
		ChessBoard.themeChanged=true;		
		ChessBoard2d.themeChanged=true;
		CapturedPiecesView.themeChanged=true;
	}
		
	/**
	 * An installed file takes priority over the resource id, so removing the file restores the
	 * default image.
	 */
	private static Drawable selectDrawable(Context ctx, String imageFileName, int imageId) {
		File imageFile = new File(ctx.getFilesDir(), imageFileName);
		return (imageFile.exists() ? 
				Drawable.createFromPath(imageFile.getAbsolutePath()):
				ctx.getResources().getDrawable(imageId));
	}
	
	/**
	 * Same lookup as selectDrawable but returns a Bitmap, decoded from the file or built from the
	 * resource through min3d's Utils.
	 */
	private static Bitmap selectBitmap(Context ctx, String imageFileName, int imageId) {
		File imageFile = new File(ctx.getFilesDir(), imageFileName);
		return (imageFile.exists() ? 
				BitmapFactory.decodeFile(imageFile.getAbsolutePath()):
				Utils.makeBitmapFromResourceId(imageId));
	}
	
	public static Drawable getPieceSetDrawable(Context ctx) {
		return selectDrawable(ctx, "piece_set.png", R.drawable.piece_set);
	}
	
	public static Bitmap getPieceSetBitmap(Context ctx) {
		return selectBitmap(ctx, "piece_set.png", R.drawable.piece_set);
	}
		
	public static Drawable getDarkSquareDrawable(Context ctx) {
		return selectDrawable(ctx, "dark_square.png", R.drawable.dark_square);
	}
	
	public static Bitmap getDarkSquareBitmap(Context ctx) {
		return selectBitmap(ctx, "dark_square.png", R.drawable.dark_square);
	}
	
	public static Drawable getLightSquareDrawable(Context ctx) {
		return selectDrawable(ctx, "light_square.png", R.drawable.light_square);
	}
	
	public static Bitmap getLightSquareBitmap(Context ctx) {
		return selectBitmap(ctx, "light_square.png", R.drawable.light_square);
	}

	public static Bitmap getDarkPieceBitmap(Context ctx) {
		return selectBitmap(ctx, "dark_piece.png", R.drawable.dark_piece);
	}
	
	public static Bitmap getLightPieceBitmap(Context ctx) {
		return selectBitmap(ctx, "light_piece.png", R.drawable.light_piece);
	}
		
	public static Bitmap getBoardBorderBitmap(Context ctx) {
		return selectBitmap(ctx, "board_border.png", R.drawable.board_border);
	}
}
