/*
 * Shows a rename log that arrives as HTML text in the launching intent, and offers an action-bar
 * item that exports it to an HTML file in the public Downloads directory. onCreate keeps the text
 * in mRenameLog, or sends the user back to MainActivity and finishes when no text extra is
 * present. Choosing the item opens a confirm dialog naming the target path. A positive answer
 * starts a background task that picks a free file name and writes the log inside a minimal HTML
 * page. The task then reports success or failure in a toast on the main thread.
 */
package com.galviro.bulkrenamewizard;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.galviro.bulkrenamewizard.base.BaseDialog;
import com.galviro.bulkrenamewizard.base.BaseSubActivity;
import com.galviro.bulkrenamewizard.dialog.ConfirmDialog;
import com.galviro.bulkrenamewizard.util.C;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class RenameLogActivity extends BaseSubActivity {
   /**
    * HTML log text from the launching intent, set once in onCreate and read again by the export
    * task.
    */
   private String mRenameLog;
   
   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_rename_log );
            
      // Without a log there is nothing to show, so the activity returns to the main screen;
      // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one,
      // and the return skips the view setup below.
      if ( getIntent().hasExtra( Intent.EXTRA_TEXT ) )
         mRenameLog = getIntent().getStringExtra( Intent.EXTRA_TEXT );
      else {
         Intent start = new Intent( this, MainActivity.class );
         start.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
         startActivity( start );
         finish();
         return;
      }// Else

      TextView log = ( ( TextView ) findViewById( R.id.editText_Log ) );
      // Html.fromHtml renders the markup as styled text rather than showing raw tags.
      log.setText( Html.fromHtml( mRenameLog ) );
   }// onCreate
   
   
   @SuppressLint("InlinedApi")
   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      super.onCreateOptionsMenu( menu );
      
      // Item id 100 is matched again in onOptionsItemSelected, so the two values must stay equal.
      menu.add( Menu.NONE, 100, Menu.NONE, getString( R.string.Export ) );
      
      // setShowAsActionFlags exists only from API 14, hence the version guard; older versions keep
      // the default item placement.
      if ( C.isApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH ) )
         menu.findItem( 100 ).setShowAsActionFlags( MenuItem.SHOW_AS_ACTION_ALWAYS );
      
      return true;
   }// onCreateOptionsMenu
   
   
   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {
      // Ids other than 100 fall through to the superclass, and its result is returned.
      boolean result = true;
      
      int id = item.getItemId();
      switch ( id ) {
         case 100:
            showConfirmExportDialog();
            break;
         default:
            result = super.onOptionsItemSelected( item );
            break;
      }// Switch
      
      return result;
   }// onOptionsItemSelected
   
   
   private void showConfirmExportDialog() {
      // Path and base name are fixed when the dialog opens, so the path shown to the user matches
      // the file written, apart from any duplicate suffix added later.
      final String outDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath();
      final String outFilename = "RenameSummary_" + C.getReadableDateTime( new Date(), "yyyyMMdd_HHmmss" );
   
      Bundle bundle = new Bundle();
      bundle.putString( "arg_str_title", getString( R.string.Export_log ) );
      // A separator is inserted only when the directory path lacks a trailing one, which avoids a
      // doubled slash.
      bundle.putString( "arg_str_message", getString( R.string.confirm_export_rename_log_to_x, outDir + ( outDir.endsWith( File.separator ) ? "" : File.separator ) + outFilename + ".html" ) );
      
      ConfirmDialog dialog = ConfirmDialog.newInstance( bundle );
      dialog.setDialogCallbacks( new BaseDialog.Callbacks() {
         @Override
         public void onDialogResponse( int dialogId, int response, Bundle args ) {
            // Any response other than the positive button does nothing.
            if ( response == Dialog.BUTTON_POSITIVE ) {
               new AsyncTask< Void, Void, Boolean > () {
                  @Override
                  protected Boolean doInBackground( Void ... arg0 ) {
                     Boolean result = false;
                     
                     // If X.html exists, the loop tries "X (1).html", "X (2).html" and so on until
                     // it finds a name that is not taken.
                     File outFile = new File( outDir, outFilename + ".html" );
                     int duplicateCounter = 0;
                     while ( outFile.exists() )
                        outFile = new File( outDir, outFilename + " (" + ++duplicateCounter + ").html" );
                     
                     BufferedWriter bufferedWriter = null;
                     try { 
                        bufferedWriter = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( outFile ), "UTF-8" ), 512 );               
                        // The log is inserted unescaped because it is already HTML; UTF-8 in both
                        // the writer and the meta tag keeps non-ASCII file names readable.
                        bufferedWriter.write( "<html>\n<head>\n" +
                                              "<meta charset=\"utf-8\" />" +
                                              "<title>" + outFilename + "</title>\n" +
                                              "</head>\n<body>" +
                                               mRenameLog +
                                              "\n</body>\n</html>" );
                        bufferedWriter.flush();
                        
                        // Reached only when write and flush both finish without an exception.
                        result = true;
                     } catch ( Exception e ) {
                        C.log( e );
                     } finally {
                        // A failure on close is logged but leaves result as it was.
                        if ( bufferedWriter != null )
                           try { bufferedWriter.close(); } catch ( Exception e ) { C.log( e ); }
                     }// Finally
   
                     return result;
                  }// doInBackground
                  
                  @Override
                  protected void onPostExecute( Boolean result ) {
                     super.onPostExecute( result );
                     // Any failure while showing the toast is logged rather than thrown.
                     try {
                        if ( result )
                           Toast.makeText( RenameLogActivity.this, R.string.Rename_log_exported, Toast.LENGTH_SHORT ).show();
                        else
                           Toast.makeText( RenameLogActivity.this, R.string.Unable_to_export, Toast.LENGTH_SHORT ).show();
                     } catch ( Exception e ) {
                        C.log( e );
                     }// Catch
                  }// onPostExecute
               }.execute();
            }// If
         }// onDialogResponse
      } );
         
      dialog.show( this, 0 );
   }// showConfirmExportDialog
}// RenameLogActivity
