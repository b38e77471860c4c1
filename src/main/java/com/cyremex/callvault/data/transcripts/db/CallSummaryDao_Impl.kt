/*
 * Implements CallSummaryDao on Room. Each method prepares its SQL on a connection that Room hands
 * in, binds arguments by 1-based index, steps through the rows, builds CallSummaryEntry values
 * from columns found by name, and closes the statement in a finally block. One-shot reads and
 * writes run through performSuspending. The two observers run through createFlow on the
 * call_summaries table, so they query again whenever that table changes. Upsert is the only write
 * that goes through an adapter; the other statements are prepared inline.
 */
package com.cyremex.callvault.data.transcripts.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class CallSummaryDao_Impl(
  __db: RoomDatabase,
) : CallSummaryDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first and, when it fails on the unique key, runs the UPDATE for the same
   * entity instead.
   */
  private val __upsertAdapterOfCallSummaryEntry: EntityUpsertAdapter<CallSummaryEntry>

  init {
    this.__db = __db
    // The UPDATE half keeps the row's rowid, so the FTS docid of a re-written summary stays the
    // same and its triggers swap the old words for the new ones.
    this.__upsertAdapterOfCallSummaryEntry = EntityUpsertAdapter<CallSummaryEntry>(object :
        EntityInsertAdapter<CallSummaryEntry>() {
      protected override fun createQuery(): String =
          "INSERT INTO `call_summaries` (`displayName`,`document`,`model`,`createdAt`,`searchText`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
        // The bind indexes follow the column order of the INSERT above; reordering one means
        // reordering the other.
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.document)
        statement.bindText(3, entity.model)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.searchText)
      }
    }, object : EntityDeleteOrUpdateAdapter<CallSummaryEntry>() {
      // displayName is bound twice, as the new value and as the WHERE key. Both come from the same
      // entity, so an update never moves a summary to another name.
      protected override fun createQuery(): String = "UPDATE `call_summaries` SET `displayName` = ?,`document` = ?,`model` = ?,`createdAt` = ?,`searchText` = ? WHERE `displayName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallSummaryEntry) {
        statement.bindText(1, entity.displayName)
        statement.bindText(2, entity.document)
        statement.bindText(3, entity.model)
        statement.bindLong(4, entity.createdAt)
        statement.bindText(5, entity.searchText)
        statement.bindText(6, entity.displayName)
      }
    })
  }

  /**
   * The arguments are read-only false and in-transaction true, so the insert attempt and any
   * fallback update run inside one write transaction.
   */
  public override suspend fun upsert(entry: CallSummaryEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCallSummaryEntry.upsert(_connection, entry)
  }

  public override suspend fun summary(displayName: String): CallSummaryEntry? {
    val _sql: String = "SELECT * FROM call_summaries WHERE displayName = ?"
    // The arguments are read-only true and in-transaction false: a plain read with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        // Columns are found by name, so the order of SELECT * does not matter, but a missing
        // column throws before any row is read.
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocument: Int = getColumnIndexOrThrow(_stmt, "document")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _result: CallSummaryEntry?
        if (_stmt.step()) {
          val _tmpDisplayName: String
          // getText is taken as non-null for every text column, so a NULL stored in any of them
          // would not fit the non-null fields of CallSummaryEntry.
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDocument: String
          _tmpDocument = _stmt.getText(_columnIndexOfDocument)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          _result = CallSummaryEntry(_tmpDisplayName,_tmpDocument,_tmpModel,_tmpCreatedAt,_tmpSearchText)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteFor(displayName: String) {
    val _sql: String = "DELETE FROM call_summaries WHERE displayName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, displayName)
        // The BEFORE DELETE trigger drops the summary's words from call_summaries_fts first.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countAll(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM call_summaries"
    // The flow emits the count once it is collected, and again after each change to
    // call_summaries.
    return createFlow(__db, false, arrayOf("call_summaries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // COUNT(*) is read as a Long and narrowed to Int; the else branch gives 0 when no row
          // comes back.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeAllDisplayNames(): Flow<List<String>> {
    val _sql: String = "SELECT displayName FROM call_summaries ORDER BY createdAt DESC"
    // The names keep the newest-first order of the SQL; each emission builds a new list.
    return createFlow(__db, false, arrayOf("call_summaries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun search(query: String): List<CallSummaryEntry> {
    // The FTS docid is the summary's hidden rowid, since displayName is a TEXT key.
    val _sql: String = "\n        SELECT c.displayName, c.document, c.model, c.createdAt, c.searchText\n        FROM call_summaries AS c\n        JOIN call_summaries_fts AS f ON f.rowid = c.rowid\n        WHERE call_summaries_fts MATCH ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The MATCH expression is bound as a parameter, not pasted into the SQL, yet SQLite still
        // reads its FTS syntax. For example, "bob* call*" from PageSearch.matchExpression needs
        // both prefixes in the same summary.
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDocument: Int = getColumnIndexOrThrow(_stmt, "document")
        val _columnIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        val _result: MutableList<CallSummaryEntry> = mutableListOf<CallSummaryEntry>()
        // Each matching summary becomes one entry. With no ORDER BY, rows come in whatever order
        // SQLite returns them, and no match gives an empty list.
        while (_stmt.step()) {
          val _item: CallSummaryEntry
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDocument: String
          _tmpDocument = _stmt.getText(_columnIndexOfDocument)
          val _tmpModel: String
          _tmpModel = _stmt.getText(_columnIndexOfModel)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSearchText: String
          _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
          _item = CallSummaryEntry(_tmpDisplayName,_tmpDocument,_tmpModel,_tmpCreatedAt,_tmpSearchText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The companion gives Room the list of type converters this DAO needs, which here is empty.
   */
  public companion object {
    /**
     * Every column maps to String or Long, so no converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
