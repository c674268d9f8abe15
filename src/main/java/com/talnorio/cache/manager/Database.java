/*
 * Opens the local cache database and migrates its schema between versions. SQLiteOpenHelper calls
 * onCreate on a fresh install and onUpgrade when the stored version differs from
 * CacheConstants.DB_VERSION. onUpgrade matches the exact old and new version pair and runs a fixed
 * chain of private step methods, each in its own transaction. Any pair that is not listed drops
 * every known table and rebuilds the schema from DBSchema.
 */
package com.talnorio.cache.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnorio.cache.constants.CacheConstants;
import com.talnorio.cache.db.DBSchema;

/**
 * Each step method swallows its own SQL errors, so a failed step is rolled back on its own and the
 * next step in the chain still runs.
 */
public class Database extends SQLiteOpenHelper {

    /**
     * The name and version both come from CacheConstants, so raising DB_VERSION is what makes
     * onUpgrade run on existing installs.
     */
    public Database(Context context) {
      super(context, CacheConstants.DB_NAME, null, CacheConstants.DB_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase db) {
      // A fresh install gets the full current schema from DBSchema in one go; none of the step
      // methods run here.
      DBSchema.createdb(db);
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch runs every step from the stored version up through doUpgrade10, in ascending
        // order, because later steps alter tables or columns that earlier ones create. For
        // example, stored version 7 with target 11 runs doUpgrade7, 8, 9 and 10.
        if(oldVersion == 1 && newVersion == 11) {
            doUpdate1(db);
            doUpdate2(db);
            doUpgrade3(db);
            doUpgrade4(db);
            doUpgrade5(db);
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 2 && newVersion == 11) {   
            doUpdate2(db);
            doUpgrade3(db);
            doUpgrade4(db);
            doUpgrade5(db);
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 3 && newVersion == 11) {
            doUpgrade3(db);
            doUpgrade4(db);
            doUpgrade5(db);
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 4 && newVersion == 11) {
            doUpgrade4(db);
            doUpgrade5(db);
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 5 && newVersion == 11) {
            doUpgrade5(db);
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 6 && newVersion == 11) {
            doUpgrade6(db);
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 7 && newVersion == 11) {
            doUpgrade7(db);
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 8 && newVersion == 11) {
            doUpgrade8(db);
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 9 && newVersion == 11) {
            doUpgrade9(db);
            doUpgrade10(db);
        }else if(oldVersion == 10 && newVersion == 11) {
            doUpgrade10(db);
        }else if(oldVersion == 12 && newVersion == 14) {
            doUpgrade11(db);
            doUpgrade12(db);
        }else if(oldVersion == 13 && newVersion == 14) {
            doUpgrade12(db);
        }else{
            // Every unlisted pair lands here, for example 11 to 14, 12 to 13 or any downgrade. All
            // cached tables are dropped and recreated, so local data is discarded instead of
            // migrated.
            db.beginTransaction();
            try {
                db.execSQL("Drop table if exists contacts");
                db.execSQL("Drop index if exists contacts.contacts_name_idx");
                db.execSQL("Drop index if exists contacts.contacts_hashed_phone_idx");
    
                db.execSQL("Drop table if exists externalids");
                db.execSQL("Drop index if exists externalids.externalids_idx");
    
                db.execSQL("Drop table if exists conversations");
                db.execSQL("Drop index if exists conversations.conversations_createdon_idx");
    
                db.execSQL("Drop table if exists conversation_link");
                db.execSQL("Drop index if exists conversation_link.conversation_link_conversation_idx");
    
                db.execSQL("Drop table if exists attachments");
                db.execSQL("Drop index if exists attachments.attachments_createdon_idx");
    
                db.execSQL("Drop table if exists places");
    
                db.execSQL("Drop table if exists messages");
                db.execSQL("Drop index if exists messages.messages_createdon_idx");
                db.execSQL("Drop index if exists messages.messages_conversationid_idx");
    
                db.execSQL("Drop table if exists requestqueue");
                db.execSQL("Drop index if exists requestqueue.requestqueue_timeadded_idx");
    
                db.execSQL("Drop table if exists magicwords");
                db.execSQL("Drop table if exists magicwordsmatches");
                db.execSQL("Drop table if exists processedmessages");
                db.execSQL("Drop table if exists sentContacts");
                db.execSQL("Drop table if exists sentmessages");
    
                // The rebuild happens inside the same transaction as the drops, so both commit
                // together. If any statement throws, the exception is swallowed and endTransaction
                // without success rolls the drops back as well.
                DBSchema.createdb(db);
                db.setTransactionSuccessful();
            } catch(Exception ignore){
            }finally{
                db.endTransaction();
            }
        }
    }
    
    private void doUpdate1(SQLiteDatabase db) {
      db.beginTransaction();
      try {
          // Each ALTER has its own catch, so one failure, such as a column that already exists,
          // does not skip the others. The outer transaction is still marked successful afterwards.
          try{
              db.execSQL("ALTER TABLE contacts ADD number_type INTEGER");
              ContentValues v = new ContentValues();
              // A null where clause updates every existing contact row, so rows created before
              // this column existed get 7 instead of NULL.
              v.put("number_type", 7);
              db.update("contacts", v, null, null);
          }catch(SQLiteException ignore){}
          
          try{
              db.execSQL("ALTER TABLE requestqueue ADD messageId text");
          }catch(SQLiteException ignore){}
          
          try{
            db.execSQL("ALTER TABLE requestqueue ADD deleteremote INTEGER");
          }catch(SQLiteException ignore){}
          db.setTransactionSuccessful();
      } finally{
        db.endTransaction();
      }
  }
  
  private void doUpdate2(SQLiteDatabase db) {
      db.beginTransaction();
      try {
            // If CREATE TABLE throws, for example because the table already exists,
            // setTransactionSuccessful is skipped and endTransaction rolls the step back.
            db.execSQL("CREATE TABLE sentContacts("
                + "_id INTEGER PRIMARY KEY, "
                + "hashvalue TEXT"+")"
                );
          db.setTransactionSuccessful();
      } catch(SQLException ignore){
      }finally{
          db.endTransaction();
      }
}

  private void doUpgrade3(SQLiteDatabase db) {
    db.beginTransaction();
    try {
          // This adds a nullable settings column, so existing conversation rows read as NULL until
          // they are written again.
          db.execSQL("ALTER TABLE conversations ADD settings TEXT");
        db.setTransactionSuccessful();
    } catch(SQLException ignore){
    }finally{
        db.endTransaction();
    }
}
  
    private void doUpgrade4(SQLiteDatabase db) {
        db.beginTransaction();
        try {
              // Like the settings column, this adds no backfill, so existing conversations keep
              // NULL in isgroupconversation.
              db.execSQL("ALTER TABLE conversations ADD isgroupconversation INTEGER");
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade5(SQLiteDatabase db){
        db.beginTransaction();
        try {
              // The sentmessages table is created empty; its rows come from whatever later writes
              // checksum and status values.
              db.execSQL("CREATE TABLE sentmessages("
                  + "_id INTEGER PRIMARY KEY, "
                  + "checksum TEXT, "
                  + "status INTEGER"+")"
                  );
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade6(SQLiteDatabase db) {
        db.beginTransaction();
        try {
              // Existing conversation rows get NULL for isinactive, since no default value or
              // update follows the ALTER.
              db.execSQL("ALTER TABLE conversations ADD isinactive INTEGER");
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade7(SQLiteDatabase db){
        db.beginTransaction();
        try {
              // processedmessages has a single messageid column, with no primary key or index.
              db.execSQL("CREATE TABLE processedmessages("
                  + "messageid TEXT"+")"
                  );
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade8(SQLiteDatabase db)
    {
        db.beginTransaction();
        try {
              // The new table, its index and the added contacts column share one transaction. If
              // any of the three statements throws, none of them is kept.
              db.execSQL("CREATE TABLE externalids("
                  + "contactid TEXT PRIMARY KEY,"
                  + "website TEXT,"
                  + "email TEXT,"
                  + "name TEXT,"
                  + "service TEXT,"
                  + "userid TEXT,"
                  + "gender TEXT,"
                  + "avatarurl TEXT,"
                  + "profileurl TEXT"+")"
                  );
              db.execSQL("CREATE INDEX externalids_idx ON externalids(contactid)");

              db.execSQL("ALTER TABLE contacts ADD contact_type INTEGER");
              
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade9(SQLiteDatabase db)
    {
        db.beginTransaction();
        try {
            // Both ALTERs and the deletes below share one try. If either ALTER throws, the deletes
            // never run and the whole step is rolled back.
            db.execSQL("ALTER TABLE contacts ADD free_messaging INTEGER");
            db.execSQL("ALTER TABLE contacts ADD notification_channels TEXT");
            
            // clear cached data
            db.execSQL("Delete from contacts");
            db.execSQL("Delete from externalids");
            db.execSQL("Delete from conversations");
            db.execSQL("Delete from conversation_link");
            db.execSQL("Delete from attachments");
            db.execSQL("Delete from places");
            db.execSQL("Delete from messages");
            
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade10(SQLiteDatabase db)
    {
        db.beginTransaction();
        try {
            // These two columns belong to different tables but are added in one transaction. A
            // failure on magicwords therefore also undoes the messages column.
            db.execSQL("ALTER TABLE messages ADD is_mw_seen INTEGER");
            db.execSQL("ALTER TABLE magicwords ADD template_name TEXT");
            db.setTransactionSuccessful();
        } catch(SQLException ignore){
        }finally{
            db.endTransaction();
        }
    }
    
    private void doUpgrade11(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE contacts ADD presence INTEGER");
            // Every existing contact row is set to presence 0 in the same transaction as the
            // ALTER, so no old row keeps NULL for presence.
            ContentValues v = new ContentValues();
            v.put("presence", 0);
            db.update("contacts", v, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException ignore) {
        } finally {
            db.endTransaction();
        }
    }

    private void doUpgrade12(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // The new emails column is nullable, and existing queued requests keep NULL there.
            db.execSQL("ALTER TABLE requestqueue ADD emails TEXT");
            db.setTransactionSuccessful();
        } catch (SQLException ignore) {
        } finally {
            db.endTransaction();
        }
    }
}
