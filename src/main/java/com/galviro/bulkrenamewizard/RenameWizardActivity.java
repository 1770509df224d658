/*
 * Hosts a multi-step rename wizard whose first fragment depends on an int extra: task-type
 * selection for a plain rename, criteria for creating a task, task loading for editing, or files
 * taken from a SEND or SEND_MULTIPLE share before the plain rename flow. All steps share one
 * RenameTaskModel through getRenameTaskModel, which creates it lazily; it is saved to and rebuilt
 * from the instance-state bundle so it survives recreation. The Back and Next buttons are exposed
 * for the fragments to drive. A PlayHelper is set up after a background check and follows the
 * pause, resume and destroy lifecycle. Back presses are offered first to a visible
 * BaseGridFragment at the top of the back stack.
 */
package com.galviro.bulkrenamewizard;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Button;

import com.galviro.bulkrenamewizard.base.BaseGridFragment;
import com.galviro.bulkrenamewizard.base.BaseSubActivity;
import com.galviro.bulkrenamewizard.fragment.WizardCriteriaFragment;
import com.galviro.bulkrenamewizard.fragment.WizardLoadTaskModelFragment;
import com.galviro.bulkrenamewizard.fragment.WizardSelectTaskTypeFragment;
import com.galviro.bulkrenamewizard.util.C;
import com.galviro.bulkrenamewizard.util.PlayHelper;
import com.galviro.bulkrenamewizard.util.RenameTaskModel;

import java.io.File;
import java.util.ArrayList;

public class RenameWizardActivity extends BaseSubActivity {
   /**
    * Intent extra holding one of the WIZARD_TYPE_ values; on first creation a missing or unknown
    * value makes onCreate throw.
    */
   public final static String EXTRA_WIZARD_TYPE = "extra_wizard_type";
   /**
    * The saved-state key for the task model bundle.
    */
   public final static String STATE_RENAME_TASK_MODEL = "state_rename_task_model";
   public final static int WIZARD_TYPE_RENAME = 100;
   public final static int WIZARD_TYPE_CREATE_TASK = 101;
   public final static int WIZARD_TYPE_EDIT_TASK = 102;
   public final static int WIZARD_TYPE_FROM_INTENT = 103;
   
   /**
    * Shared by all wizard steps; stays null until getRenameTaskModel or a state restore creates
    * it.
    */
   private RenameTaskModel mTaskModel = null;
   private PlayHelper mPlayHelper;
   private Button mButtonBack, mButtonNext;
   private int mWizardType;
   /**
    * Set by the listener's onLoaded or when the background check returns true; once set, onResume
    * only resumes the helper instead of running the check again.
    */
   private boolean mIsAdLoaded = false;
   
   private final PlayHelper.PlayHelperListener mPlayHelperListener
         = new PlayHelper.PlayHelperListener() {
      @Override
      public void onLoaded() {
         mIsAdLoaded = true;
      }
   };// mPlayHelperListener
   
   
   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_rename_wizard );
               
      mButtonBack = ( Button ) findViewById( R.id.button_Back );
      mButtonNext = ( Button ) findViewById( R.id.button_Next );
            
      // -1 marks a missing extra, which reaches the default branch below and throws.
      mWizardType = getIntent().getIntExtra( EXTRA_WIZARD_TYPE, -1 );
      
      // Fragments are added only on first creation, because the fragment manager restores them on
      // recreation; only the model needs rebuilding from the saved bundle.
      if ( savedInstanceState == null ) {      
         Intent intent = getIntent(); 

         switch ( mWizardType ) {
            case WIZARD_TYPE_RENAME :
               prepareWizardRename();
               break;
            case WIZARD_TYPE_CREATE_TASK :
               prepareWizardCreateTask();
               break;
            case WIZARD_TYPE_EDIT_TASK :
               prepareWizardEditTask( intent );
               break;
            case WIZARD_TYPE_FROM_INTENT : 
               prepareWizardReceiveIntent( intent );
               break;
            default :
               throw new IllegalArgumentException( "Wizard type not set." );
         }// Switch
      } else
         mTaskModel = new RenameTaskModel( savedInstanceState.getBundle( STATE_RENAME_TASK_MODEL ) );
   }// onCreate
   
   
   @Override
   protected void onSaveInstanceState( Bundle outState ) {
      super.onSaveInstanceState( outState );
      // Going through getRenameTaskModel rather than the field means a bundle is saved even if no
      // step has touched the model yet.
      outState.putBundle( STATE_RENAME_TASK_MODEL, getRenameTaskModel().getTaskModelBundle() );
   }// onSaveInstanceState


   @Override
   protected void onResume() {
      super.onResume();
      // Until loading has been reported, every resume runs checkCert again, which reuses an
      // existing helper and calls init on it again.
      if ( mIsAdLoaded ) {
         if ( mPlayHelper != null )
            mPlayHelper.resume();
      } else
         checkCert();
   }// onResume
   
   
   @Override
   protected void onPause() {
      if ( mPlayHelper != null )
         mPlayHelper.pause();
      super.onPause();
   }// onPause

   
   @Override
   protected void onDestroy() {
      if ( mPlayHelper != null )
         mPlayHelper.destroy();
      
      super.onDestroy();
   }// onDestroy
   
   
   @Override
   public void onBackPressed() {
      try {
         FragmentManager fragmentManager = getSupportFragmentManager();
         
         // The top back-stack entry's name is looked up as a fragment tag, so this relies on steps
         // being pushed with a back-stack name equal to their tag; a grid fragment returning true
         // consumes the press.
         int backStackCount = fragmentManager.getBackStackEntryCount();
         if ( backStackCount > 0 ) {
            String backStackName = fragmentManager.getBackStackEntryAt( backStackCount - 1 ).getName();
            Fragment fragment = fragmentManager.findFragmentByTag( backStackName );
            if ( fragment != null && fragment.isVisible() && 
                 ( fragment instanceof BaseGridFragment ) )
               if ( ( ( BaseGridFragment ) fragment ).onBackPressed() )
                  return;
         }// If
      } catch ( Exception e ) {
         // Any failure here falls back to the default back handling below.
         C.log( e );
      }// Catch
      
      super.onBackPressed();
   }// onBackPressed
   
   
   @Override
   public void onConfigurationChanged( Configuration config ) {
      super.onConfigurationChanged( config );
      
      // Only when a helper exists is it destroyed; checkCert then initialises the same instance
      // again, since the field is not cleared.
      if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE || 
           config.orientation == Configuration.ORIENTATION_PORTRAIT ) {
         if ( mPlayHelper != null ) {
            mPlayHelper.destroy();
            
            checkCert();
         }// If
      }// If
   }// onConfigurationChanged
   
   
   private void checkCert() {
      new AsyncTask< Void, Void, Boolean > () {
         @Override
         protected Boolean doInBackground( Void ... arg0 ) {
            // Runs off the main thread; onPostExecute handles the result back on the main thread.
            return C.hasCert( RenameWizardActivity.this );
         }// doInBackground

         @Override
         protected void onPostExecute( Boolean hasCert ) {
            super.onPostExecute( hasCert );
            try {
               // On a false result the helper is created at most once and initialised with the
               // listener; on a true result mIsAdLoaded is set so later resumes skip the check.
               if ( !hasCert ) {
                  if ( mPlayHelper == null )
                     mPlayHelper = new PlayHelper( RenameWizardActivity.this );
                  mPlayHelper.setPlayHelperListener( mPlayHelperListener );
                  mPlayHelper.init();
               } else
                  mIsAdLoaded = true;
            } catch ( Exception e ) {
               C.log( e );
            }// Catch
         }// onPostExecute
      }.execute();
   }// checkCert
   
   
   /**
    * Each prepare method adds the first step under a fixed tag inside R.id.content.
    */
   private void prepareWizardRename() {
      getSupportActionBar().setTitle( R.string.Rename );
            
      getSupportFragmentManager().beginTransaction()
                 .add( R.id.content, WizardSelectTaskTypeFragment.newInstance(), "tag_wizard_select_task_type_fragment" ).commit();
   }// prepareWizardRename
   
   
   private void prepareWizardCreateTask() {
      getSupportActionBar().setTitle( R.string.Create_Rename_Task );
           
      getSupportFragmentManager().beginTransaction()
                 .add( R.id.content, WizardCriteriaFragment.newInstance(), "tag_wizard_criteria_fragment" ).commit();
   }// prepareWizardCreateTask
   
   
   private void prepareWizardEditTask( Intent intent ) {
      getSupportActionBar().setTitle( R.string.Edit_Rename_Task );
     
      getSupportFragmentManager().beginTransaction()
                 .add( R.id.content, WizardLoadTaskModelFragment.newInstance(), "tag_wizard_load_task_model_fragment" ).commit();
   }// prepareWizardEditTask
   
   
   private void prepareWizardReceiveIntent( Intent intent ) {
      // A null intent skips straight to the end with an empty list, so the wizard opens with no
      // files.
      ArrayList< Uri > uris = new ArrayList< Uri >();
      if ( intent != null ) {
         String action = intent.getAction();
         // A null or empty action, or any action other than the two send actions, ends the
         // activity without adding a step.
         if ( TextUtils.isEmpty( action ) ) {
            finish();
            return;
         }// If
         
         if ( action.equals( Intent.ACTION_SEND ) )
            uris.add( ( Uri ) intent.getParcelableExtra( Intent.EXTRA_STREAM ) );
         else if ( action.equals( Intent.ACTION_SEND_MULTIPLE ) ) {
            ArrayList< Uri > streams = intent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );
            // Without the stream list the wizard starts with no files, as a SEND without a stream
            // does.
            if ( streams != null )
               uris = streams;
         }// Else if
         else {
            finish();
            return;
         }// Else
      }// If
      
      ContentResolver cr = getContentResolver();
      ArrayList< String > filePaths = new ArrayList< String >(); 
      String[] projection = { MediaStore.Files.FileColumns.DATA };
      // A missing EXTRA_STREAM on SEND adds a null entry; it fails inside the try below and is
      // skipped after logging.
      for ( Uri uri : uris ) {
         Cursor cursor = null;
         try {
            // File URIs keep their path; if no file exists there, the DATA column from the content
            // resolver is used, and a query with no row leaves the original path in place.
            String path = uri.getPath();
            // Content URIs have no file behind their path; resolve the real file path
            if ( !( new File( path ) ).exists() ) {
               cursor = cr.query( uri, projection, null, null, null );
               if ( cursor != null && cursor.moveToFirst() ) {
                  int columnIndex = cursor.getColumnIndexOrThrow( projection[0] );
                  path = cursor.getString( columnIndex );
               }// If
            }// If
            
            // Empty paths are dropped, so filePaths can be shorter than uris.
            if ( !TextUtils.isEmpty( path ) )
               filePaths.add( path );
         } catch ( Exception e ) {
            // A failing URI is logged and skipped, so one bad entry does not stop the rest.
            C.log( e );
         } finally {
            if ( cursor != null )
               cursor.close();
         }// Finally
      }// For
      
      RenameTaskModel taskModel = getRenameTaskModel();
      taskModel.setTaskType( RenameTaskModel.TASK_TYPE_RENAME_FILES );
      taskModel.setFilePaths( filePaths, true );
      
      // A share then continues through the same task-type selection as a plain rename, with its
      // files already in the model.
      prepareWizardRename();
   }// prepareWizardReceiveIntent

   
   public void setActivitySubTitle( String subTitle ) {
      getSupportActionBar().setSubtitle( subTitle );
   }// setActivitySubTitle
   
   
   public RenameTaskModel getRenameTaskModel() {
      // Created on demand from an empty bundle, so callers never receive null.
      if ( mTaskModel == null )
         mTaskModel = new RenameTaskModel( new Bundle() );
      
      return mTaskModel;
   }// getRenameTaskModel
   
   
   public int getWizardType() {
      return mWizardType;
   }// getWizardType
   
   
   public Button getButtonBack() {
      return mButtonBack;
   }// getButtonBack
   
   
   public Button getButtonNext() {
      return mButtonNext;
   }// getButtonNext
}// RenameWizardActivity
