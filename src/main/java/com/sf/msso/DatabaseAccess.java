/*
 * Reads, writes and clears the stored token row through the content provider at
 * TokenProvider.CONTENT_URI, storing the token text exactly as given. Each method gets the
 * ContentResolver from the context passed to the constructor.
 */
package com.sf.msso;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DatabaseAccess {
	private Context context = null;
	
	private static final String _ID = "_id";
    private static final String UID = "uid";
    private static final String TOKEN = "token";
    private static final String TABLE_NAME = "test";
	
	public DatabaseAccess(Context _context) {
		context = _context;
	}

	public String getToken() {
		String ssoToken = null;
		ContentResolver cr = context.getContentResolver();
		
        // Only the first row of the cursor is read. A null cursor returns null at once. An empty
        // cursor leaves the result null and is closed.
        Cursor cursor = cr.query(TokenProvider.CONTENT_URI, null, null, null, null);
        if(cursor == null)
        {
        	// TODO Error 로그 출력 
        	return ssoToken;
        }
        else if(cursor.moveToFirst())
        {
        	// Returns the token column as stored, without the dec step that MobileSsoAPI.getToken
        	// applies.
        	int index = cursor.getColumnIndex(TOKEN);
        	ssoToken = cursor.getString(index);
        }
        cursor.close();
        
        return ssoToken;
	}
	
	public int setToken(String uid, String token) {
		ContentResolver cr = context.getContentResolver();
		
		ContentValues values = new ContentValues();
        // Every row inserted here carries _id 1.
        values.put(_ID, 1);
        values.put(UID, uid); 
        values.put(TOKEN, token);
        cr.insert(TokenProvider.CONTENT_URI, values);
		
		return 0;
	}
	
	public int deleteToken() {
		int rows = -1;
		ContentResolver cr = context.getContentResolver();
		
		// A null selection removes every row, and the provider's deleted-row count is returned
		// unchanged.
		rows = cr.delete(TokenProvider.CONTENT_URI, null, null);
		
		return rows;
	}
}
