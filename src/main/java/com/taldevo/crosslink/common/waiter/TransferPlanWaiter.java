/*
 * Stores and reads transfer plans as a TFP header row with five child tables. Callers exchange
 * them as six record sets in a fixed slot order: 0 TFP, 1 TFP_WAREH, 2 TFP_DTL, 3 TFP_BXI, 4
 * TFP_DTL_ALLOC, 5 TFP_BXI_ALLOC. getStructure and get fill those slots from the shared SELECT
 * constants. add and modify take matching delta sets, stamp operator and time, and save the header
 * and then its children through one ResolveHelper. generate turns a plan into one transfer note
 * per delivering/receiving warehouse pair and then removes the plan, while listAssisInfo and
 * refreshWarehouseInfo are read-only stock and sales reports. Most methods report errors through
 * errMsg and return false, and the writing ones also mark the TxUnit transaction for rollback; get
 * instead rethrows as RemoteException.
 */
package com.taldevo.crosslink.common.waiter;

import com.jalratro.crosslink.finance.costing.homeintf.StockCostHome;
import com.jalratro.crosslink.logistics.config.homeintf.TfnTypeHome;
import com.jalratro.crosslink.logistics.transfer.homeintf.TransferNoteHome;
import com.jalratro.crosslink.pricing.purchase.homeintf.PurchasePriceHome;
import com.jalratro.crosslink.pricing.retail.homeintf.RetailPriceHome;
import com.jalratro.crosslink.pricing.sales.homeintf.SalesPriceHome;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.taldevo.crosslink.common.homeintf.TransferPlanHome;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

//===========================================================================
// Classname: com.taldevo.crosslink.common.waiter.TransferPlanWaiter
// Usage: Waiter class for Physical File "TFP"
// Default table(s)/view(s):
// * Symbol(s):       TFP
// * Child table(s):  TFP_WAREH, TFP_DTL, TFP_DTL_ALLOC, TFP_BXI, TFP_BXI_ALLOC
//===========================================================================
public class TransferPlanWaiter
  implements TransferPlanHome
{
  /**
   * Base query for the plan header, with no WHERE so each caller appends its own condition; its
   * column list fixes the layout of slot 0 and of the rows list() returns.
   */
  private static final String SQL_SELECT_TFP =
    "SELECT A.UNIT_ID, A.TFP_NUM, A.TFP_KIND, A.UNIT_HIER_ID, " +
    "A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.BXI_ENABLED, A.TFN_TYPE, " +
    "A.OPR_ID, A.OP_TIME, A.REMARKS " +
    "FROM TFP A";

  /**
   * Warehouses of a plan, with the display name from SYS_UNIT and the number from the
   * SYS_UNIT_OWNER row of the warehouse's own owner. Because these are inner joins, a plan
   * warehouse lacking any of these rows is left out. Callers append a WHERE on alias A.
   */
  private static final String SQL_SELECT_TFP_WAREH =
    "SELECT A.WAREH_ID, B.UNIT_NAME AS WAREH_NAME, C.UNIT_NUM AS WAREH_NUM " +
    "FROM (((TFP_WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
    "INNER JOIN WAREH D ON (A.WAREH_ID = D.WAREH_ID)) " +
    "INNER JOIN SYS_UNIT_OWNER C ON (D.WAREH_ID = C.UNIT_ID AND D.OWNER_ID = C.OWNER_ID)) ";

  /**
   * Plan products joined to PRODUCT and PROD_CLS for code, class, color, edition, spec, name and
   * quantity digits; with inner joins, a product whose class row is missing is not returned.
   */
  private static final String SQL_SELECT_TFP_DTL =
    "SELECT A.PROD_ID, A.REMARKS, B.PROD_CODE, B.PROD_CLS_ID, "+
    "C.PROD_CLS_CODE, B.COLOR_ID, B.EDITION, B.SPEC_ID, C.PROD_NAME, "+
    "C.QTY_DIGIT, C.SPEC_GRP_ID "+
    "FROM((TFP_DTL A INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID))"+
    "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID))";

  /**
   * Box lines of a plan keyed by class, color, edition and EGN_STR; generate joins TFP_BXI_ALLOC
   * back to this table on those four columns plus the plan key to read SAT_ID and UNIT_QTY.
   */
  private static final String SQL_SELECT_TFP_BXI =
    "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
    "A.SAT_ID, A.UNIT_QTY, A.REMARKS " +
    "FROM TFP_BXI A ";

  /**
   * Per-product quantities allocated from a delivering to a receiving warehouse. Both warehouses
   * must exist in WAREH (inner joins), while their SYS_UNIT and SYS_UNIT_OWNER rows are
   * outer-joined, so a missing name or number gives null columns instead of dropping the row.
   */
  private static final String SQL_SELECT_TFP_DTL_ALLOC =
    "SELECT A.PROD_ID, A.DELIV_WAREH_ID, A.RCV_WAREH_ID, A.QTY, " +
           "B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
           "C.PROD_NAME, C.QTY_DIGIT, C.SPEC_GRP_ID, C.PROD_CLS_CODE, " +
           "F.UNIT_NAME AS DELIV_WAREH_NAME, F.UNIT_CODE AS DELIV_WAREH_CODE, " +
           "G.UNIT_NUM AS DELIV_WAREH_NUM, " +
           "H.UNIT_CODE AS RCV_WAREH_CODE, H.UNIT_NAME AS RCV_WAREH_NAME, " +
           "I.UNIT_NUM AS RCV_WAREH_NUM " +
    "FROM ((((((((TFP_DTL_ALLOC A " +
    "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
    "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT F ON (F.UNIT_ID = A.DELIV_WAREH_ID)) " +
    "INNER JOIN WAREH D1 ON (A.DELIV_WAREH_ID = D1.WAREH_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER G ON (G.UNIT_ID = D1.WAREH_ID AND G.OWNER_ID = D1.OWNER_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT H ON (H.UNIT_ID = A.RCV_WAREH_ID)) " +
    "INNER JOIN WAREH R1 ON (A.RCV_WAREH_ID = R1.WAREH_ID)) " +
    "LEFT OUTER JOIN SYS_UNIT_OWNER I ON (I.UNIT_ID = R1.WAREH_ID AND I.OWNER_ID = R1.OWNER_ID))";
  /**
   * Box counts allocated per class, color, edition and EGN_STR; in generate the BOX column becomes
   * the QTY of transfer-note box lines.
   */
  private static final String SQL_SELECT_TFP_BXI_ALLOC =
    "SELECT A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, " +
    "A.BOX FROM TFP_BXI_ALLOC A";


  //=========================================================================
  // Method : getStructure
  // Usage  : Get data structures
  // Pamams : data     - Structure record set
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean getStructure(
    VariantHolder<Object> data,
    VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Gives each slot the column layout of its query without any rows, so a client can build edits
    // in the shape that add and modify expect. A slot the caller left null is skipped.
    try {
      // Only a null holder value gets six fresh sets; an array supplied by the caller must already
      // have six entries in slot order, or the indexing below fails and false is returned.
      if (data.value == null) {
        data.value = new RecordSet[] {
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet()};
      }

      // Parameters
      // Master data
      RecordSet tfpDs = ((RecordSet[])data.value)[0];
      RecordSet tfpWarehDs = ((RecordSet[])data.value)[1];
      // Detail data
      RecordSet tfpDtlDs = ((RecordSet[])data.value)[2];
      RecordSet tfpBxiDs = ((RecordSet[])data.value)[3];

      RecordSet tfpDtlAllocDs = ((RecordSet[])data.value)[4];
      RecordSet tfpBxiAllocDs = ((RecordSet[])data.value)[5];

      // One statement is prepared again for each query; each result is fully loaded into its
      // record set before the next prepare.
      NamedStatement st = new NamedStatement(TxUnit.getConnection());

      if (tfpDs != null) {
        // The always-false condition 1 = 2 returns no rows, so only the column metadata reaches
        // tfpDs.
        st.prepare(SQL_SELECT_TFP + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpDs);
      }
      if(tfpWarehDs != null) {
        st.prepare(SQL_SELECT_TFP_WAREH + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpWarehDs);
      }
      if(tfpDtlDs != null) {
        st.prepare(SQL_SELECT_TFP_DTL + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpDtlDs);
      }
      if(tfpBxiDs != null) {
        st.prepare(SQL_SELECT_TFP_BXI + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpBxiDs);
      }
      if(tfpDtlAllocDs != null) {
        st.prepare(SQL_SELECT_TFP_DTL_ALLOC + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpDtlAllocDs);
      }
      if(tfpBxiAllocDs != null) {
        st.prepare(SQL_SELECT_TFP_BXI_ALLOC + " WHERE 1 = 2");
        RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpBxiAllocDs);
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }

  //=========================================================================
  // Method : get
  // Usage  : Retrieve data by key
  // Pamams : key      - The key
  //          data     - Holding the result
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Loads the plan named by key, an Object[] of {UNIT_ID as BigDecimal, TFP_NUM as String}, into
    // the six slots. A missing plan yields false with a message in errMsg; any other error is
    // rethrown as RemoteException.
    try {
      // Parameters
      java.math.BigDecimal unitId = (java.math.BigDecimal)((Object[])key)[0];
      String tfpNum = (String)((Object[])key)[1];

      // Main data
      RecordSet tfpDs = null;
      RecordSet tfpWarehDs = null;
      // Detail data
      RecordSet tfpDtlDs = null;
      RecordSet tfpBxiDs = null;
      RecordSet tfpDtlAllocDs = null;
      RecordSet tfpBxiAllocDs = null;

      // With data null, every slot variable stays null and the call works as an existence check;
      // the child queries still run, but their results are not loaded.
      if (data != null && data.value == null) {
        data.value = new RecordSet[] {
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
          new TransientRecordSet(),
         new TransientRecordSet()};
      }

      if (data != null) {
        tfpDs = ((RecordSet[])data.value)[0];
        tfpWarehDs = ((RecordSet[])data.value)[1];
        tfpDtlDs = ((RecordSet[])data.value)[2];
        tfpBxiDs = ((RecordSet[])data.value)[3];
        tfpDtlAllocDs = ((RecordSet[])data.value)[4];
        tfpBxiAllocDs = ((RecordSet[])data.value)[5];
      }

      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      st.prepare(SQL_SELECT_TFP + " WHERE UNIT_ID = :UNIT_ID AND TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);

      boolean found;
      ResultSet rs = st.executeQuery();
      // When the header slot is present, existence is judged by its row count after loading;
      // otherwise a single rs.next() decides it.
      if (tfpDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpDs);
        found = tfpDs.recordCount() > 0;
      } else {
        found = rs.next();
      }

      // Example: key {5, "X1"} with no TFP row sets errMsg to the MSG_DOC_DOES_NOT_EXIST sentence
      // formatted with the TFP caption and "X1", and no child table is queried.
      if (!found) {
        errMsg.value = MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("TFP"),
          tfpNum);
        return false;
      }

      // Child queries run in the order warehouses, details, detail allocations, boxes, box
      // allocations, but each result goes to its own slot: 1, 2, 4, 3 and 5.
      st.prepare(SQL_SELECT_TFP_WAREH +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      if (tfpWarehDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpWarehDs);
      }

      st.prepare(SQL_SELECT_TFP_DTL +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      if (tfpDtlDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpDtlDs);
      }

      st.prepare(SQL_SELECT_TFP_DTL_ALLOC +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      if (tfpDtlAllocDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpDtlAllocDs);
      }

      st.prepare(SQL_SELECT_TFP_BXI +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      if (tfpBxiDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpBxiDs);
      }

      st.prepare(SQL_SELECT_TFP_BXI_ALLOC +
                 " WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM");
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      if (tfpBxiAllocDs != null) {
        RecordSetHelper.loadFromResultSet(rs, tfpBxiAllocDs);
      }

      return true;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  //=========================================================================
  // Method : list
  // Usage  : List data
  // Pamams : filter   - The filter criteria
  //          list     - Holding the result
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean list(Object filter, VariantHolder<Object> list,
    VariantHolder<String> errMsg) throws RemoteException
  {
    // Lists plan headers of the session's owner unit into the record set the caller placed in
    // list.value beforehand, ordered by TFP_NUM, with the caller's filter composed onto the fixed
    // owner condition.
    try {
      // Parameters
      RecordSet ds = (RecordSet)list.value;

      // Local variables
      NamedStatement st;
      // Translates the field names a filter may use into the A-aliased columns of SQL_SELECT_TFP.
      HashMap<String, String> map = new HashMap<String, String> ();
      map.put("UNIT_ID", "A.UNIT_ID");
      map.put("TFP_NUM", "A.TFP_NUM");
      map.put("TFP_KIND", "A.TFP_KIND");
      map.put("UNIT_HIER_ID", "A.UNIT_HIER_ID");
      map.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
      map.put("RCV_WAREH_ID", "A.RCV_WAREH_ID");
      map.put("BXI_ENABLED", "A.BXI_ENABLED");
      map.put("TFN_TYPE", "A.TFN_TYPE");
      map.put("OPR_ID", "A.OPR_ID");
      map.put("OP_TIME", "A.OP_TIME");
      map.put("REMARKS", "A.REMARKS");
      // The owner condition is the base WHERE text; its :UNIT_ID is bound below from the session's
      // OWNER_ID topic, not from the filter.
      StringBuffer where = new StringBuffer("A.UNIT_ID = :UNIT_ID");

      st = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(st,
                               SQL_SELECT_TFP,
                               where.toString(),
                               "", "", "TFP_NUM",
                               filter, map);
      st.setBigDecimal("UNIT_ID",
                       (java.math.BigDecimal)WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);
      st.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }

  //=========================================================================
  // Method : add
  // Usage  : Add data
  // Pamams : key      - The key
  //          data     - The data changes to add
  //          newKey   - Holding the new key
  //          dataBackfill   - Backfill data
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean add(Object key,
                     Object data,
                     VariantHolder<Object> newKey,
                     VariantHolder<Object> dataBackfill,
                     VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Inserts a new plan. The unit comes from the session and the number from SysRefNumberHome,
    // and the six deltas are saved in the slot order of getStructure. On failure the transaction
    // is marked for rollback, so a header saved before a failing child is not meant to be
    // committed.
    try {
      // Parameter: key is unused

      // Master data
      DeltaRecordSet tfpDelta = ((DeltaRecordSet[])data)[0];
      DeltaRecordSet tfpWarehDelta = ((DeltaRecordSet[])data)[1];
      // Detail data
      DeltaRecordSet tfpDtlDelta = ((DeltaRecordSet[])data)[2];
      DeltaRecordSet tfpBxiDelta = ((DeltaRecordSet[])data)[3];
      DeltaRecordSet tfpDtlAllocDelta = ((DeltaRecordSet[])data)[4];
      DeltaRecordSet tfpBxiAllocDelta = ((DeltaRecordSet[])data)[5];

      // The master delta must hold exactly one appended record
      if (tfpDelta.recordCount() != 1 ||
          tfpDelta.getState(0) != 1) {
        // Thrown without a message; the catch turns it into errMsg text and a rollback like any
        // other failure.
        throw new IllegalArgumentException();
      }

      // The new key's unit is the session's OWNER_ID topic; neither the key argument nor the delta
      // supplies it.
      java.math.BigDecimal unitId = (java.math.BigDecimal)WaiterFactory.getSession().
                             getContext().getTopic("OWNER_ID");
      // Generate new key
      SysRefNumberHome generator = (SysRefNumberHome)WaiterFactory.getWaiter(
        SysRefNumberHome.class);
      // A number is drawn from the TFP_NUM series of that unit before anything is saved; {unitId,
      // tfpNum} in newKey has the shape that get, modify and remove take as key.
      String tfpNum = (String)generator.fetch("TFP_NUM",
                                                     unitId, 1);
      newKey.value = new Object[] {unitId, tfpNum};

      SysInformationHome sysInformation = (SysInformationHome)WaiterFactory.
        getWaiter(SysInformationHome.class);
      // OP_TIME follows the clock of SysInformationHome, so it never depends on the client's time.
      Date now = sysInformation.now();

      // Update OPR_ID, OP_TIME
      tfpDelta.getNewRecord(0).getField("OPR_ID").setNumber((java.math.BigDecimal)
        WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      tfpDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      // One resolver serves all six saves. The db, option and foreignKeyValues set for the header
      // stay in force for the child saves, where only table and childTables change.
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();

      // Resolve main, detailed records
      resolver.table = "TFP";
      resolver.childTables = new String[] {
        "TFP_WAREH", "TFP_DTL", "TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC"};
      resolver.option = 1;
      HashMap<String, Object> keyValues = new HashMap<String, Object> ();
      keyValues.put("UNIT_ID", unitId);
      keyValues.put("TFP_NUM", tfpNum);
      // foreignKeyValues hands the generated UNIT_ID and TFP_NUM to the resolver, since the
      // client's records could not know the number drawn above.
      resolver.foreignKeyValues = keyValues;
      // The header is saved before any child; moving a child save ahead of it would write child
      // rows while the plan has no header row yet.
      resolver.save(tfpDelta);

      // <-- begin : master, detail resolve as association relationship
      if (tfpWarehDelta.recordCount() > 0) {
        resolver.table = "TFP_WAREH";
        resolver.childTables = null;
        resolver.save(tfpWarehDelta);
      }

      if (tfpDtlDelta.recordCount() > 0) {
        resolver.table = "TFP_DTL";
        resolver.childTables = null;
        resolver.save(tfpDtlDelta);
      }
      if(tfpDtlAllocDelta.recordCount() > 0){
        resolver.table = "TFP_DTL_ALLOC";
        resolver.childTables = null;
        resolver.save(tfpDtlAllocDelta);
      }
      if (tfpBxiDelta.recordCount() > 0) {
        resolver.table = "TFP_BXI";
        resolver.childTables = null;
        resolver.save(tfpBxiDelta);
      }
      if (tfpBxiAllocDelta.recordCount() > 0) {
        resolver.table = "TFP_BXI_ALLOC";
        resolver.childTables = null;
        resolver.save(tfpBxiAllocDelta);
      }

      // Backfill record sets
      DeltaRecordSet[] backfill = new DeltaRecordSet[] {new DeltaRecordSet(),
        new DeltaRecordSet(),
        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};

      // Each delta is copied, after its save, into a new DeltaRecordSet in the same six-slot
      // order, so the caller gets back the records as saved, including the OPR_ID and OP_TIME
      // stamped above.
      RecordSetHelper.saveToDeltaRecordSet(tfpDelta, backfill[0]);
      RecordSetHelper.saveToDeltaRecordSet(tfpWarehDelta, backfill[1]);
      RecordSetHelper.saveToDeltaRecordSet(tfpDtlDelta, backfill[2]);
      RecordSetHelper.saveToDeltaRecordSet(tfpBxiDelta, backfill[3]);
      RecordSetHelper.saveToDeltaRecordSet(tfpDtlAllocDelta, backfill[4]);
      RecordSetHelper.saveToDeltaRecordSet(tfpBxiAllocDelta, backfill[5]);

      // Assign backfill values
      dataBackfill.value = backfill;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  //=========================================================================
  // Method : modify
  // Usage  : Modify data
  // Pamams : key      - The key
  //          data     - The data changes to modify
  //          newKey   - Holding the new key
  //          dataBackfill   - Backfill data
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean modify(Object key,
                        Object data,
                        VariantHolder<Object> newKey,
                        VariantHolder<Object> dataBackfill,
                        VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Saves edits to the existing plan named by key {UNIT_ID, TFP_NUM}; the key never changes, so
    // newKey just echoes it. The flow matches add, except that no number is drawn and the key's
    // own unit and number go to the resolver.
    try {
      // Parameters
      java.math.BigDecimal unitId = (java.math.BigDecimal)((Object[])key)[0];
      String tfpNum = (String)((Object[])key)[1];
      // Master data
      DeltaRecordSet tfpDelta = ((DeltaRecordSet[])data)[0];
      DeltaRecordSet tfpWarehDelta = ((DeltaRecordSet[])data)[1];
      // Detail data
      DeltaRecordSet tfpDtlDelta = ((DeltaRecordSet[])data)[2];
      DeltaRecordSet tfpBxiDelta = ((DeltaRecordSet[])data)[3];
      DeltaRecordSet tfpDtlAllocDelta = ((DeltaRecordSet[])data)[4];
      DeltaRecordSet tfpBxiAllocDelta = ((DeltaRecordSet[])data)[5];

      // The master delta must hold exactly one modified record
      if (tfpDelta.recordCount() != 1 ||
          tfpDelta.getState(0) != 2) {
        // A count other than one or a state other than 2 ends here; the error reaches errMsg and
        // the transaction is marked for rollback.
        throw new IllegalArgumentException();
      }
      newKey.value = key;

      SysInformationHome sysInformation = (SysInformationHome)WaiterFactory.
        getWaiter(SysInformationHome.class);
      Date now = sysInformation.now();

      // Update OPR_ID, OP_TIME
      tfpDelta.getNewRecord(0).getField("OPR_ID").setNumber((java.math.BigDecimal)
        WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      // OPR_ID and OP_TIME are stamped again on every modify, so they show the last writer and
      // time rather than the creator.
      tfpDelta.getNewRecord(0).getField("OP_TIME").setTimestamp(now);

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();

      // Resolve main, detailed records
      resolver.table = "TFP";
      resolver.childTables = new String[] {
        "TFP_WAREH", "TFP_DTL", "TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC"};
      resolver.option = 1;
      HashMap<String, Object> keyValues = new HashMap<String, Object> ();
      keyValues.put("UNIT_ID", unitId);
      keyValues.put("TFP_NUM", tfpNum);
      resolver.foreignKeyValues = keyValues;
      resolver.save(tfpDelta);

      // <-- begin : master, detail resolve as association relationship
      if (tfpWarehDelta.recordCount() > 0) {
        resolver.table = "TFP_WAREH";
        resolver.childTables = null;
        resolver.save(tfpWarehDelta);
      }

      if (tfpDtlDelta.recordCount() > 0) {
        resolver.table = "TFP_DTL";
        resolver.childTables = null;
        resolver.save(tfpDtlDelta);
      }

      if(tfpDtlAllocDelta.recordCount() > 0){
        resolver.table = "TFP_DTL_ALLOC";
        resolver.childTables = null;
        resolver.save(tfpDtlAllocDelta);
      }

      if (tfpBxiDelta.recordCount() > 0) {
        resolver.table = "TFP_BXI";
        resolver.childTables = null;
        resolver.save(tfpBxiDelta);
      }
      if (tfpBxiAllocDelta.recordCount() > 0) {
        resolver.table = "TFP_BXI_ALLOC";
        resolver.childTables = null;
        resolver.save(tfpBxiAllocDelta);
      }

      // Backfill record sets
      DeltaRecordSet[] backfill = new DeltaRecordSet[] {new DeltaRecordSet(),
        new DeltaRecordSet(),
        new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet()};
      // Backfill keeps the input's slot order, so slot 3 is TFP_BXI and slot 4 is TFP_DTL_ALLOC,
      // even though those two were saved in the opposite order.
      RecordSetHelper.saveToDeltaRecordSet(tfpDelta, backfill[0]);
      RecordSetHelper.saveToDeltaRecordSet(tfpWarehDelta, backfill[1]);
      RecordSetHelper.saveToDeltaRecordSet(tfpDtlDelta, backfill[2]);
      RecordSetHelper.saveToDeltaRecordSet(tfpBxiDelta, backfill[3]);
      RecordSetHelper.saveToDeltaRecordSet(tfpDtlAllocDelta, backfill[4]);
      RecordSetHelper.saveToDeltaRecordSet(tfpBxiAllocDelta, backfill[5]);

      // Assign backfill values
      dataBackfill.value = backfill;

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  //=========================================================================
  // Method : remove
  // Usage  : Remove data
  // Pamams : key      - The key
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean remove(Object key, VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Deletes a plan with its five child tables, but only when the key's unit equals the session's
    // OWNER_ID; otherwise it fails through errMsg. generate calls this only after every transfer
    // note of the plan was added.
    try {
      // Parameter
      java.math.BigDecimal unitId = (java.math.BigDecimal)((Object[])key)[0];

      // When the topic holds a BigDecimal, as add and list cast it, equals also compares scale, so
      // a unit 5 and a unit 5.0 do not match.
      if (!WaiterFactory.getSession().getContext().
            getTopic("OWNER_ID").equals(unitId)) {
        throw new IllegalArgumentException();
      }

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();

      // Remove main, detailed records
      resolver.table = "TFP";
      resolver.childTables = new String[] {
        "TFP_WAREH", "TFP_DTL", "TFP_DTL_ALLOC", "TFP_BXI", "TFP_BXI_ALLOC"};
      // removeByKey receives the whole key array, and the header and the listed child rows go in
      // this one call.
      resolver.removeByKey(key);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

  //=========================================================================
  // Method : generate
  // Usage  : Finish transfer plan and generate transfer note
  // Pamams : key      - The primary key of transfer plan
  //          options  - The options
  //          errMsg   - Error message
  // Return : Success or not
  //=========================================================================
  public boolean generate(Object key, Object options, VariantHolder<String> errMsg)
    throws RemoteException
  {
    // Turns a plan into transfer notes: one note per distinct delivering/receiving warehouse pair
    // in TFP_DTL_ALLOC, with lines priced per product class and box lines taken from
    // TFP_BXI_ALLOC. The plan is removed afterwards. options must be a HashMap whose PROGRESS
    // entry decides whether each note is also confirmed, or confirmed and checked.
    try {
      // Local variables
      NamedStatement st;
      ResultSet rs;

      // Parameters
      java.math.BigDecimal unitId = (java.math.BigDecimal)((Object[])key)[0];
      String tfpNum = (String)((Object[])key)[1];

      HashMap<String, Object> optionsMap = (HashMap<String, Object>)options;
      // PROGRESS must be present; a null value fails at its first use after a note is added, and
      // the whole generation then returns false with the transaction marked for rollback.
      String progress = (String)optionsMap.get("PROGRESS");

      st = new NamedStatement(TxUnit.getConnection());
      // The self-assigning UPDATE changes no data. Its update count of zero reports a missing
      // plan, and in databases that lock updated rows it holds the plan row for the rest of the
      // transaction, so a concurrent generate of the same plan waits.
      st.prepare(
        "UPDATE TFP SET TFN_TYPE = TFN_TYPE WHERE UNIT_ID = :UNIT_ID AND TFP_NUM = :TFP_NUM"
        );
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      if (st.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("TFP"),
          tfpNum));
      }

      st.prepare(
        "SELECT TFN_TYPE, UNIT_HIER_ID, REMARKS FROM TFP WHERE UNIT_ID = :UNIT_ID AND TFP_NUM = :TFP_NUM"
        );
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      rs = st.executeQuery();
      // next() is not checked, because the UPDATE above has already shown that the row exists in
      // this transaction.
      rs.next();
      String tfnType = rs.getString("TFN_TYPE");
      String unitHierId = rs.getString("UNIT_HIER_ID");
      String remarks = rs.getString("REMARKS");
      rs.close();

      // Get transfer note transaction type record
      VariantHolder<Object> data = new VariantHolder<Object>();
      // The holder is reused: here it receives the TFN_TYPE record, and in the loop it is replaced
      // by the three note structures for every pair.
      data.value = new RecordSet(); //将交易类型表数据放在tfnTypeRs
      TfnTypeHome tfnTypeHome = (TfnTypeHome)WaiterFactory.getWaiter(TfnTypeHome.class);
      // A failing lookup's message is rethrown and so becomes this method's errMsg; record 0 of
      // the result later supplies DR_DIFF_JGD and BXI_ENABLED for every note.
      if (!tfnTypeHome.get(tfnType,
                       data, errMsg)) {
      throw new Exception(errMsg.value);
      }
      RecordSet tfnTypeRs = (RecordSet)data.value;

      SysParameterHome sysParameter = (SysParameterHome)WaiterFactory.getWaiter(
        SysParameterHome.class);
      // TRANSFER_PRICE_SOURCE is read once and chooses the price source for lines whose two
      // warehouses share a fiscal unit; equals is called on it in that case, so it must not be
      // null then.
      String tfnPriceSource = sysParameter.getValue("TRANSFER_PRICE_SOURCE");

      // Get distinct deliv and rcv warehouses
      st.prepare (
          "SELECT DISTINCT " +
             "A.DELIV_WAREH_ID, " +
             "D.OWNER_ID AS DELIV_UNIT_ID, " +
             "D.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID, " +
             "A.RCV_WAREH_ID, " +
             "E.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
             "E.OWNER_ID AS RCV_UNIT_ID " +
            "FROM ((TFP_DTL_ALLOC A " +
              "INNER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) " +
              "INNER JOIN WAREH E ON (A.RCV_WAREH_ID = E.WAREH_ID)) " +
            "WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM " +
            "ORDER BY A.DELIV_WAREH_ID, A.RCV_WAREH_ID"
          );
      // Pairs come out ordered by DELIV_WAREH_ID and then RCV_WAREH_ID; the two line queries below
      // lead with the same order, which the forward-only walk in the loop depends on.
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      RecordSet warehRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), warehRs);

      // Get transfer plan details
      st.prepare(
        "SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, " +
        "D.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID, E.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, " +
          "A.PROD_ID, B.PROD_CLS_ID, C.LST_PRICE, A.QTY FROM ((((TFP_DTL_ALLOC A " +
          "INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
          "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
          "INNER JOIN WAREH D ON (A.DELIV_WAREH_ID = D.WAREH_ID)) " +
          "INNER JOIN WAREH E ON (A.RCV_WAREH_ID = E.WAREH_ID)) " +
        "WHERE A.UNIT_ID = :UNIT_ID AND A.TFP_NUM = :TFP_NUM " +
        "ORDER BY A.DELIV_WAREH_ID, A.RCV_WAREH_ID, B.PROD_CLS_ID"
                 );
      // Within a pair, rows are ordered by PROD_CLS_ID, so lines of one class sit together and
      // share one price lookup; LST_PRICE is the class list price used by the "TP" source.
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      RecordSet tfpDtlRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpDtlRs);

      // Get transfer plane box number
      st.prepare("SELECT A.DELIV_WAREH_ID, A.RCV_WAREH_ID, "
                 + "C.FSCL_UNIT_ID AS DELIV_FSCL_UNIT_ID, D.FSCL_UNIT_ID AS RCV_FSCL_UNIT_ID, "
                 +
                 "A.PROD_CLS_ID, A.COLOR_ID, A.EDITION, A.EGN_STR, B.SAT_ID, "
                 + "B.UNIT_QTY, A.BOX FROM (((TFP_BXI_ALLOC A "
                 +
                 "INNER JOIN TFP_BXI B ON (A.UNIT_ID = B.UNIT_ID AND A.TFP_NUM "
                 +
                 "= B.TFP_NUM AND A.PROD_CLS_ID = B.PROD_CLS_ID AND " +
                 "A.COLOR_ID = B.COLOR_ID AND A.EDITION = B.EDITION AND " +
                 "A.EGN_STR = B.EGN_STR)) INNER JOIN WAREH C ON "
                 +
                 "(A.DELIV_WAREH_ID = C.WAREH_ID)) INNER JOIN WAREH D "
                 +
                 "ON (A.RCV_WAREH_ID = D.WAREH_ID)) WHERE A.UNIT_ID = "
                 +
                 ":UNIT_ID AND A.TFP_NUM = :TFP_NUM ORDER BY A.DELIV_WAREH_ID, "
                 +
                 "A.RCV_WAREH_ID, A.PROD_CLS_ID, A.COLOR_ID, A.EDITION");
      // Box allocations are inner-joined to TFP_BXI on the plan key and the four box-line columns,
      // so an allocation with no matching box line is not returned.
      st.setBigDecimal("UNIT_ID", unitId);
      st.setString("TFP_NUM", tfpNum);
      RecordSet tfpBxiRs = new RecordSet();
      RecordSetHelper.loadFromResultSet(st.executeQuery(), tfpBxiRs);

      // Generate transfer notes based on distinct deliv and rcv warehouses
      TransferNoteHome transferNote = (TransferNoteHome)WaiterFactory.getWaiter(
        TransferNoteHome.class);
      // The three deltas are created once, outside the loop, and receive each pair's record sets
      // before that pair's add.
      com.jalratro.econnect.dataformat.DeltaRecordSet masterDelta = new com.
        jalratro.econnect.dataformat.DeltaRecordSet();//调拨单master
      com.jalratro.econnect.dataformat.DeltaRecordSet dtlDelta = new com.jalratro.econnect.dataformat.DeltaRecordSet();
      com.jalratro.econnect.dataformat.DeltaRecordSet bxiDelta = new com.jalratro.econnect.dataformat.DeltaRecordSet();

      PurchasePriceHome purchasePrice = (PurchasePriceHome)WaiterFactory.getWaiter(
        PurchasePriceHome.class);
      SalesPriceHome salesPrice = (SalesPriceHome)WaiterFactory.getWaiter(
        SalesPriceHome.class);
      StockCostHome stockCost = (StockCostHome)WaiterFactory.getWaiter(
        StockCostHome.class);
      RetailPriceHome retailPrice = (RetailPriceHome)WaiterFactory.getWaiter(
        RetailPriceHome.class);
      // Price cache holding the last pair and class priced and the prices found. A line reuses
      // lastPrice and lastRetailPrice while all three keys match, so ten lines of one class in one
      // pair cost one lookup.
      BigDecimal lastDelivWarehId = null;
      BigDecimal lastRcvWarehId = null;
      BigDecimal lastProdClsId = null;
      PriceValue lastPrice = null;
      PriceValue lastRetailPrice = null;
      VariantHolder<PriceValue> priceValue = new VariantHolder<PriceValue>();
      // dtlIndex and bxiIndex are never reset between pairs; each walks its sorted result once,
      // forward only, across the whole loop.
      int dtlIndex = 0, bxiIndex = 0;
      for (int i = 0; i < warehRs.recordCount(); i++) {
        BigDecimal delivWarehId = warehRs.getRecord(i).getField("DELIV_WAREH_ID").
            getNumber();
        BigDecimal delivFsclUnitId = warehRs.getRecord(i).getField("DELIV_FSCL_UNIT_ID").
            getNumber();
        BigDecimal rcvWarehId = warehRs.getRecord(i).getField("RCV_WAREH_ID").
            getNumber();
        BigDecimal rcvFsclUnitId = warehRs.getRecord(i).getField("RCV_FSCL_UNIT_ID").
            getNumber();
        BigDecimal delivUnitId = warehRs.getRecord(i).getField("DELIV_UNIT_ID").
            getNumber();
        BigDecimal rcvUnitId = warehRs.getRecord(i).getField("RCV_UNIT_ID").
            getNumber();

        // Three fresh sets per pair give getStructure empty header, line and box sets, so each
        // note starts with none of the previous pair's rows.
        data.value = new RecordSet[] {new RecordSet(),
                                     new com.jalratro.econnect.
                                     dataformat.RecordSet(),
                                     new RecordSet()};

        if (!transferNote.getStructure(data, errMsg)) {
          throw new Exception(errMsg.value);
        }

        // Master, detail, bxi data
        RecordSet masterRs = ((RecordSet[])data.value)[0];
        RecordSet dtlRs = ((RecordSet[])data.value)[1];
        RecordSet bxiRs = ((RecordSet[])data.value)[2];

        // Construct master data
        Record masterRecord = masterRs.append();
        // Each note has one header row; UNIT_ID is the plan's unit, while the delivering and
        // receiving units are the WAREH owners of the two warehouses.
        masterRecord.getField("UNIT_ID").setNumber(unitId);
        masterRecord.getField("DELIV_UNIT_ID").setNumber(delivUnitId);
        masterRecord.getField("DELIV_WAREH_ID").setNumber(delivWarehId);
        masterRecord.getField("RCV_UNIT_ID").setNumber(rcvUnitId);
        masterRecord.getField("RCV_WAREH_ID").setNumber(rcvWarehId);
        masterRecord.getField("UNIT_HIER_ID").setString(unitHierId);
        masterRecord.getField("TFN_TYPE").setString(tfnType);
        // DR_DIFF_JGD and BXI_ENABLED come from the transaction type record, not from the plan's
        // own BXI_ENABLED column.
        masterRecord.getField("DR_DIFF_JGD").setString(tfnTypeRs.getRecord(0).getField(
          "DR_DIFF_JGD").getString());
        masterRecord.getField("BXI_ENABLED").setString(tfnTypeRs.getRecord(0).
          getField("BXI_ENABLED").getString());
        masterRecord.getField("REMARKS").setString(remarks);
        masterRecord.post();
        RecordSetHelper.saveToDeltaRecordSet(masterRs, masterDelta);

        // Construct transfer note details
        for (; dtlIndex < tfpDtlRs.recordCount() &&
             (tfpDtlRs.getRecord(dtlIndex).getField("DELIV_WAREH_ID").getNumber().
              compareTo(delivWarehId) < 0 ||
              tfpDtlRs.getRecord(dtlIndex).getField("DELIV_WAREH_ID").getNumber().
              compareTo(delivWarehId) == 0 &&
              tfpDtlRs.getRecord(dtlIndex).getField("RCV_WAREH_ID").getNumber().
              compareTo(rcvWarehId) < 0); dtlIndex++) {
          // Empty body: the loop header only moves dtlIndex past rows whose pair sorts before the
          // current one, that is, with a smaller DELIV_WAREH_ID, or the same one and a smaller
          // RCV_WAREH_ID.
          ;
        }

        // Copies every line of the current pair. Example: pairs (1,2),(1,3) and lines
        // (1,2),(1,2),(1,3). For (1,2) the skip moves nothing and this loop takes indexes 0 and 1,
        // leaving dtlIndex at 2 for pair (1,3).
        for (; dtlIndex < tfpDtlRs.recordCount() &&
             tfpDtlRs.getRecord(dtlIndex).getField("DELIV_WAREH_ID").getNumber().
             compareTo(delivWarehId) == 0 &&
             tfpDtlRs.getRecord(dtlIndex).getField("RCV_WAREH_ID").getNumber().
             compareTo(rcvWarehId) == 0; dtlIndex++) {

          java.math.BigDecimal prodId = tfpDtlRs.getRecord(dtlIndex).getField(
            "PROD_ID").getNumber();
          BigDecimal prodClsId = tfpDtlRs.getRecord(dtlIndex).getField(
            "PROD_CLS_ID").getNumber();

          // Each allocation row gives exactly one note line.
          Record dtlRecord = dtlRs.append();
          dtlRecord.getField("PROD_ID").setNumber(prodId);
          // Get price, VAL, QTY
          if (!delivWarehId.equals(lastDelivWarehId) ||
              !rcvWarehId.equals(lastRcvWarehId) ||
              !prodClsId.equals(lastProdClsId) ||
              lastPrice == null) {

            // Cleared on every fresh lookup, so a failed retail lookup below gives zero market
            // values instead of the previous class's.
            lastRetailPrice = null;

            // if a same unit transfer
            if (delivFsclUnitId.equals(rcvFsclUnitId)) {
              // Same fiscal unit: "PP" takes the purchase price and "SP" the sales price, both
              // looked up for unitId against Global.GLOBAL_ID. "UC" takes the unit stock cost,
              // "TP" the class list price, and any other value the receiving warehouse's retail
              // price.
              if (tfnPriceSource.equals("PP")) {
                if (!purchasePrice.get(unitId, Global.GLOBAL_ID,
                                       "SP"
                                       , null
                                       , prodClsId, priceValue, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                lastPrice = priceValue.value;
              } else if (tfnPriceSource.equals("SP")) {
                if (!salesPrice.get(unitId, Global.GLOBAL_ID,
                                    "SP"
                                    , null
                                    , prodClsId, priceValue, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                lastPrice = priceValue.value;
              } else if (tfnPriceSource.equals("UC")) {
                VariantHolder<BigDecimal> unitCost = new VariantHolder<
                    BigDecimal> ();
                if (!stockCost.getByUnit(unitId, Global.GLOBAL_ID,
                                         prodClsId
                                         , unitCost, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                // Stock cost is a single number, so a PriceValue is built with discount 1, final
                // price equal to the cost and tax rate 0; a cost of 8.50 gives 8.50 for both
                // prices and no tax.
                lastPrice = new PriceValue();
                lastPrice.unitPrice = unitCost.value;
                lastPrice.discountRate = BigDecimal.ONE;
                lastPrice.finalPrice = unitCost.value;
                lastPrice.taxRate = BigDecimal.ZERO;
              } else if (tfnPriceSource.equals("TP")) {
                lastPrice = new PriceValue();
                // LST_PRICE is read from the line that triggered the lookup; since the cache key
                // is the class, later lines of the same class in the pair reuse it.
                lastPrice.unitPrice = tfpDtlRs.getRecord(dtlIndex).getField(
                    "LST_PRICE").getNumber();
                lastPrice.discountRate = BigDecimal.ONE;
                lastPrice.finalPrice = lastPrice.unitPrice;
                lastPrice.taxRate = BigDecimal.ZERO;
              } else {
                if (!retailPrice.get(rcvUnitId, rcvWarehId, "PB",
                                     prodClsId
                                     , priceValue, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                lastPrice = priceValue.value;
              }
            } else {
              // 发货仓库与收货仓库分属不同的财务单位
              if (delivFsclUnitId.equals(unitId)) {  //我方发货
                // Different fiscal units: when the delivering fiscal unit is the plan's unit, the
                // price is its sales price toward the receiving fiscal unit; otherwise it is the
                // receiving fiscal unit's purchase price from the delivering one.
                if (!salesPrice.get(delivFsclUnitId, rcvFsclUnitId, "SP", null,
                                    prodClsId, priceValue, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                lastPrice = priceValue.value;
              } else { //需要发货单位的 purchase price
                if (!purchasePrice.get(rcvFsclUnitId, delivFsclUnitId, "SP",
                                       null,
                                       prodClsId, priceValue, errMsg)) {
                  throw new Exception(errMsg.value);
                }
                lastPrice = priceValue.value;
              }
            }

            // A retail price is fetched for every fresh class whatever the branch; a false return
            // does not stop generation and only leaves lastRetailPrice null.
            if (retailPrice.get(rcvUnitId, rcvWarehId, "PB",
                                 prodClsId
                                 , priceValue, errMsg)) {
              lastRetailPrice = priceValue.value;
            }
            // The cache keys change only after the lookups succeed, because any failing price
            // lookup throws before this point.
            lastDelivWarehId = delivWarehId;
            lastRcvWarehId = rcvWarehId;
            lastProdClsId = prodClsId;
          }

          dtlRecord.getField("UNIT_PRICE").setNumber(lastPrice.unitPrice);
          dtlRecord.getField("DISC_RATE").setNumber(lastPrice.discountRate);
          dtlRecord.getField("FNL_PRICE").setNumber(lastPrice.finalPrice);
          // VAL is finalPrice times QTY, rounded half-up to 2 places; for example 2.345 × 3 =
          // 7.035 becomes 7.04.
          dtlRecord.getField(
            "VAL").setNumber(lastPrice.finalPrice.multiply(tfpDtlRs.getRecord(
              dtlIndex).getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));

          if (retailPrice != null) {
            // Market unit price and MKV use the receiving warehouse's retail final price, or zero
            // when none was found; MKV is rounded like VAL, so 19.90 × 4 = 79.60.
            dtlRecord.getField("MK_UNIT_PRICE").setNumber(lastRetailPrice ==
              null ? BigDecimal.ZERO : lastRetailPrice.finalPrice);
            dtlRecord.getField("MKV").setNumber(lastRetailPrice == null ?
                                                BigDecimal.ZERO :
                                                lastRetailPrice.finalPrice.
                                                multiply(tfpDtlRs.getRecord(
              dtlIndex).getField("QTY").getNumber()).setScale(2, BigDecimal.ROUND_HALF_UP));
          }
          dtlRecord.getField("TAX_RATE").setNumber(lastPrice.taxRate);
          // TAX treats VAL as tax-inclusive and extracts the tax part: VAL 113.00 at rate 0.13
          // gives 113.00 / 1.13 × 0.13 = 13.00. The arithmetic runs in double, and the binary
          // result is then rounded half-up to 2 places.
          dtlRecord.getField("TAX").setNumber(new BigDecimal(dtlRecord.getField(
            "VAL").getNumber().doubleValue() / (1.0 + lastPrice.taxRate.doubleValue()) *
            lastPrice.taxRate.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP));

          // QTY is copied unchanged from the allocation row; VAL, MKV and TAX above read the
          // quantity from tfpDtlRs, not from dtlRecord.
          dtlRecord.getField("QTY").setNumber(tfpDtlRs.getRecord(dtlIndex).
                                              getField("QTY").getNumber());
          dtlRecord.post();
        }

        // The pair's lines go into dtlDelta once the walk for this pair ends.
        RecordSetHelper.saveToDeltaRecordSet(dtlRs, dtlDelta);
        // Construct transfer note BXI details
        for (; bxiIndex < tfpBxiRs.recordCount() &&
             (tfpBxiRs.getRecord(bxiIndex).getField("DELIV_WAREH_ID").
              getNumber().
              compareTo(delivWarehId) < 0 ||
              tfpBxiRs.getRecord(bxiIndex).getField("DELIV_WAREH_ID").
              getNumber().
              compareTo(delivWarehId) == 0 &&
              tfpBxiRs.getRecord(bxiIndex).getField("RCV_WAREH_ID").
              getNumber().compareTo(rcvWarehId) < 0); bxiIndex++) {
          // Same skip as for lines, over box rows, so a box row whose pair has no detail
          // allocation is passed over and never reaches a note. Example: box rows (1,1),(1,3) with
          // pairs (1,2),(1,3). At (1,2) the row (1,1) is skipped, and (1,3) waits for its own
          // pair.
          ;
        }
        while (bxiIndex < tfpBxiRs.recordCount() &&
               tfpBxiRs.getRecord(bxiIndex).getField("DELIV_WAREH_ID").getNumber().
               compareTo(delivWarehId) == 0 &&
               tfpBxiRs.getRecord(bxiIndex).getField("RCV_WAREH_ID").getNumber().
               compareTo(rcvWarehId) == 0) {

          // Each box row gives one box line with class, color and edition, and its BOX count as
          // QTY.
          Record bxiRecord = bxiRs.append();
          bxiRecord.getField("PROD_CLS_ID").setNumber(tfpBxiRs.getRecord(
            bxiIndex).getField("PROD_CLS_ID").getNumber());
          bxiRecord.getField("COLOR_ID").setNumber(tfpBxiRs.getRecord(
            bxiIndex).getField("COLOR_ID").getNumber());
          bxiRecord.getField("EDITION").setString(tfpBxiRs.getRecord(
            bxiIndex).getField("EDITION").getString());
          bxiRecord.getField("QTY").setNumber(tfpBxiRs.getRecord(bxiIndex).
                                              getField("BOX").getNumber());
          bxiRecord.post();
          // The increment is done here by hand because this is a while loop; without it a matching
          // row would be read forever.
          bxiIndex++;
        }
        RecordSetHelper.saveToDeltaRecordSet(bxiRs, bxiDelta);

        // Generate the transaction note
        VariantHolder<Object> dataBackfill = new VariantHolder<Object>();
        dataBackfill.value = new RecordSet[] {new RecordSet(),
                            new RecordSet(),
                            new RecordSet()};
        VariantHolder<Object> newKey = new VariantHolder<Object>();
        // The note is added with a null key and the three deltas; the newKey it returns is what
        // confirm and check receive.
        if (!transferNote.add(null,
                              new DeltaRecordSet[] {
                              masterDelta, dtlDelta, bxiDelta},
                              newKey, dataBackfill, errMsg)) {
          throw new Exception(errMsg.value);
        }
        // "CN" confirms the note, "CK" confirms and then checks it, and any other value leaves it
        // as added; each note finishes these steps before the next pair is built.
        if (progress.equals("CN") ||
            progress.equals("CK")) {
          if (!transferNote.confirm(newKey.value, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        }
        if (progress.equals("CK")) {
          if (!transferNote.check(newKey.value, null, errMsg)) {
            throw new Exception(errMsg.value);
          }
        }

      }

      // Remove the original transfer plan
      TransferPlanHome transferPlan = (TransferPlanHome)WaiterFactory.getWaiter(
        TransferPlanHome.class);
      // The plan is removed through the waiter from WaiterFactory, only after every note
      // succeeded. remove's owner check applies here, so a plan of another unit fails at this step
      // and the call returns false with the transaction marked for rollback.
      if (!transferPlan.remove(key, errMsg)) {
        throw new Exception(errMsg.value);
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      TxUnit.setRollback();
      return false;
    }
  }

 //=========================================================================
  // Method : listAssisInfo
  // Usage  : List assist info
  // Pamams : options     - List options
  //          filter      - The filter criteria
  //          list        - Holding the result
  //          errMsg      - Error message
  // Return : Success or not
  //=========================================================================
  public boolean listAssisInfo(Object options, Object filter, VariantHolder<Object> list,
                     VariantHolder<String> errMsg) throws RemoteException {
    // Builds a ranked product list from the stock of the given warehouses' owners and the net
    // sales in a date window, into the record set in list.value. options carries FROM_DATE,
    // TO_DATE, TYPE, BASE and WAREH_ID_LIST. TYPE picks which products appear and how they sort;
    // BASE picks whether quantity or value orders first.
    try {
      RecordSet ds = (RecordSet)list.value;

      // Options
      HashMap<String, Object> optionsMap = (HashMap<String, Object>)options;
      java.util.Date fromDate = (java.util.Date)optionsMap.get("FROM_DATE");
      java.util.Date toDate = (java.util.Date)optionsMap.get("TO_DATE");
      String type = (String)optionsMap.get("TYPE");
      String base = (String)optionsMap.get("BASE");
      // WAREH_ID_LIST must be non-null. Its ids are joined into the text of the IN lists below:
      // [5, 8] gives "5,8," and the trailing comma is cut to "5,8". An empty array uses
      // Global.UNKNOWN_ID, so the IN list is never empty.
      BigDecimal[] warehIdList = (BigDecimal[])optionsMap.get("WAREH_ID_LIST");
      String warehIds = "";
      if (warehIdList.length > 0) {
        for (BigDecimal warehId : warehIdList) {
          warehIds += warehId + ",";
        }
        warehIds = warehIds.substring(0, warehIds.length() - 1);
      } else {
        warehIds = Global.UNKNOWN_ID + "";
      }

      // Maps filter field names to output columns; QTY_RNK and VAL_RNK get no column, since their
      // values come from setRank after loading.
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("PROD_ID", "A.PROD_ID");
      map.put("STK_QTY", "A.STK_QTY");
      map.put("SELL_QTY", "A.SELL_QTY");
      map.put("SELL_VAL", "A.SELL_VAL");
      map.put("QTY_RNK", null);
      map.put("VAL_RNK", null);
      map.put("PROD_CODE", "B.PROD_CODE");
      map.put("PROD_CLS_ID", "B.PROD_CLS_ID");
      map.put("COLOR_ID", "B.COLOR_ID");
      map.put("EDITION", "B.EDITION");
      map.put("SPEC_ID", "B.SPEC_ID");
      map.put("PROD_CLS_CODE", "PROD_CLS_CODE");
      map.put("SPEC_GRP_ID", "C.SPEC_GRP_ID");
      map.put("PROD_NAME", "C.PROD_NAME");
      map.put("PROD_CAT_ID", "C.PROD_CAT_ID");
      map.put("BRAND_ID", "C.BRAND_ID");
      map.put("MODEL", "C.MODEL");
      map.put("YEAR_VAL", "C.YEAR_VAL");
      map.put("SEASON", "C.SEASON");
      map.put("PROD_CAT_NAME", "D.PROD_CAT_NAME");

      // Net sales per product: lines of GDN in delivMode add quantity and value, lines of GRN in
      // rcvMode subtract them, both only for effective documents dated in the window, so 10 sold
      // and 2 returned gives SELL_QTY 8. Stock sums STK_ON_HAND over every warehouse whose owner
      // owns one of the listed warehouses.
      String rcvMode = "'SLRT','PRES','RTRT','DISR'";
      String delivMode = "'SELL','RETL','DISL'";
      // calculate products' sell qty and sell val by period
      String saleSql = "SELECT A.PROD_ID, SUM(A.SELL_QTY) AS SELL_QTY, SUM(A.SELL_VAL) AS SELL_VAL, 0 AS STK_QTY "+
        "FROM (SELECT C.PROD_ID, C.QTY AS SELL_QTY, C.VAL AS SELL_VAL " +
        "FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) " +
        "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " +
        "WHERE A.EFFECTIVE = '" + "T" + "' AND A.DOC_DATE BETWEEN :GDN_FROM_DOC_DATE AND :GDN_TO_DOC_DATE " +
        "AND B.DELIV_MODE IN (" + delivMode + ") " +
        "UNION ALL " +
        "SELECT C.PROD_ID, -C.QTY AS SELL_QTY, -C.VAL AS SELL_VAL " +
        "FROM ((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) " +
        "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " +
        "WHERE A.EFFECTIVE = '" + "T" + "' AND A.DOC_DATE BETWEEN :GRN_FROM_DOC_DATE AND :GRN_TO_DOC_DATE " +
        "AND B.RCV_MODE IN (" + rcvMode + "))A "+
        "GROUP BY A.PROD_ID";
      // calculate all products' stock qty
      String stkSql = "SELECT A.PROD_ID, 0 AS SELL_QTY, 0 AS SELL_VAL, SUM(A.STK_ON_HAND) AS STK_QTY "+
        "FROM WAREH_STK A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) "+
        "WHERE B.OWNER_ID IN (SELECT OWNER_ID FROM WAREH WHERE WAREH_ID IN (" + warehIds +")) "+
        "GROUP BY A.PROD_ID";

      // Rank keys: for "S" stock comes first and sales break ties, for other types sales come
      // first. Value ranks use STK_VAL, which the SQL computes as LST_PRICE × STK_QTY.
      String[] qtyIndex = type.equals("S") ? new String[]{"STK_QTY","SELL_QTY"} : new String[]{"SELL_QTY","STK_QTY"};
      String[] valIndex = type.equals("S") ? new String[]{"STK_VAL","SELL_VAL"} : new String[]{"SELL_VAL","STK_VAL"};

      // Directions match the SQL order below: "S" sorts stock descending and sales ascending, "P"
      // sorts both descending, and any other type sorts sales ascending and stock descending.
      boolean[] qtyAsc = new boolean[]{type.equals("U"), type.equals("S")};
      boolean[] valAsc = new boolean[]{type.equals("U"), type.equals("S")};
      String qtyOrder = "";
      String valOrder = "";
      if (type.equals("S")) {
        qtyOrder = "A.STK_QTY DESC, A.SELL_QTY ASC";
        valOrder = "C.LST_PRICE*A.STK_QTY DESC, A.SELL_VAL ASC";
      } else if (type.equals("P")) {
        qtyOrder = "A.SELL_QTY DESC, A.STK_QTY DESC";
        valOrder = "A.SELL_VAL DESC, C.LST_PRICE*A.STK_QTY DESC";
      } else {
        qtyOrder = "A.SELL_QTY ASC, A.STK_QTY DESC";
        valOrder = "A.SELL_VAL ASC, C.LST_PRICE*A.STK_QTY DESC";
      }
      // BASE "Q" orders by the quantity keys and then the value keys; any other BASE uses the
      // reverse. For example, type "P" with base "Q" gives SELL_QTY DESC, STK_QTY DESC, SELL_VAL
      // DESC, C.LST_PRICE*A.STK_QTY DESC.
      String orderBy = base.equals("Q") ? qtyOrder + ", " + valOrder : valOrder + ", " + qtyOrder;

      // The product columns come from PRODUCT, PROD_CLS and PROD_CAT, joined after the inner
      // source below; QTY_RNK and VAL_RNK start at 0 and are overwritten by setRank.
      String sql = "SELECT A.PROD_ID, B.PROD_CODE, B.PROD_CLS_ID, B.COLOR_ID, B.EDITION, B.SPEC_ID, " +
          "C.PROD_CLS_CODE, C.PROD_NAME, C.SPEC_GRP_ID, C.PROD_CAT_ID, D.PROD_CAT_NAME, " +
          "C.BRAND_ID, C.MODEL, C.YEAR_VAL, C.SEASON, " +
          "A.STK_QTY, C.LST_PRICE*A.STK_QTY AS STK_VAL, A.SELL_QTY, A.SELL_VAL, 0 AS QTY_RNK, 0 AS VAL_RNK " +
          "FROM (((";

      // "S" keeps every product with stock and attaches its sales; "P" keeps every product with
      // sales and attaches its stock. Any other type merges both sets with UNION ALL and sums
      // them, so a product found in either one appears once.
      if (type.equals("S")) {
         //从第一个关联表开始
        sql += "(SELECT T.PROD_ID, T.STK_QTY, S.SELL_QTY, S.SELL_VAL "+
          "FROM ((" + stkSql + ") T LEFT OUTER JOIN (" + saleSql + ")S ON (T.PROD_ID = S.PROD_ID))) A";
      } else if (type.equals("P")) {
        sql += "(SELECT S.PROD_ID, T.STK_QTY, S.SELL_QTY, S.SELL_VAL "+
          "FROM ((" + saleSql + ")S LEFT OUTER JOIN (" + stkSql + ") T ON (S.PROD_ID = T.PROD_ID))) A";
      } else {
        sql += "(SELECT A.PROD_ID, SUM(A.STK_QTY) AS STK_QTY, SUM(A.SELL_QTY) AS SELL_QTY, SUM(A.SELL_VAL) AS SELL_VAL FROM (" +
          saleSql + " UNION ALL " + stkSql + ") A " +
          "GROUP BY A.PROD_ID) A";
      }
      sql += " INNER JOIN PRODUCT B ON (A.PROD_ID = B.PROD_ID)) " +
          "INNER JOIN PROD_CLS C ON (B.PROD_CLS_ID = C.PROD_CLS_ID)) " +
          "INNER JOIN PROD_CAT D ON (C.PROD_CAT_ID = D.PROD_CAT_ID)) ";

      NamedStatement st = new NamedStatement(TxUnit.getConnection());
      // composeSql applies orderBy and the caller's filter, with filter field names translated
      // through map.
      ProvideHelper.composeSql(st, sql, "", "", "", orderBy, filter, map);
      // The date window is bound twice under separate names, once for the GDN half and once for
      // the GRN half of the sales query.
      st.setDate("GRN_FROM_DOC_DATE",new java.sql.Date(fromDate.getTime()));
      st.setDate("GRN_TO_DOC_DATE",new java.sql.Date(toDate.getTime()));
      st.setDate("GDN_FROM_DOC_DATE",new java.sql.Date(fromDate.getTime()));
      st.setDate("GDN_TO_DOC_DATE",new java.sql.Date(toDate.getTime()));

      RecordSetHelper.loadFromResultSet(st.executeQuery(), ds, null, null);
      // Ranks are computed only for a non-empty result, because setRank reads the first listed
      // record without a guard.
      if (ds.recordCount() > 0) {
        setRank(ds, "QTY_RNK", qtyIndex, qtyAsc);
        setRank(ds, "VAL_RNK", valIndex, valAsc);
      }
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, errMsg);
      return false;
    }
  }

  /**
     * 设置排名
     * @param ds RecordSet
     * @param rankName String
     * @param indexName String[]
     * @param isAsc boolean[]
     */
    private void setRank(RecordSet ds, String rankName, String[] indexName, boolean[] isAsc) {
      // Assigns competition ranks. Records come in the order of an Index over indexName with the
      // isAsc directions. Records tied on the first key share a rank, and the next distinct value
      // takes its position number: first-key values 10, 10, 7 rank 1, 1, 3.
      Index index = new Index(indexName, isAsc, false);
      index.build(ds);
      Record[] records = index.list();
      // A null list leaves every rank at the 0 loaded by the SQL.
      if (records == null) {
        return;
      }
      BigDecimal rank = BigDecimal.ONE;
      // Only the first key decides ties; the later keys just order the records that tie on it.
      BigDecimal oldValue = records[0].getField(indexName[0]).getNumber();
      for (int i = 0; i < records.length; i++) {
        BigDecimal currentValue = records[i].getField(indexName[0]).getNumber();
        if (oldValue.compareTo(currentValue) != 0) {
          rank = new BigDecimal(i + 1);
        }
        records[i].getField(rankName).setNumber(rank);
        // Each record is posted right after its rank is set, so the change is kept in ds.
        records[i].post();
        oldValue = currentValue;
      }
    }

    /**
     * Lists, for each listed warehouse and each product matching the optional PROD_ID,
     * PROD_CLS_ID, COLOR_ID and EDITION options, the owner's free stock and its net retail sales
     * in the date window, ordered by warehouse number and product code.
     */
    public boolean refreshWarehouseInfo(Object options, VariantHolder<Object> list,
                             VariantHolder<String> errMsg) throws RemoteException {
      try {
        RecordSet ds = (RecordSet) list.value;

        // Options
        HashMap<String, Object> optionsMap = (HashMap<String, Object>) options;

        BigDecimal[] warehIdList = (BigDecimal[]) optionsMap.get("WAREH_ID_LIST");
        String warehIds = "";
        // Same IN-list build as in listAssisInfo: [5, 8] becomes "5,8", and an empty array falls
        // back to Global.UNKNOWN_ID.
        if (warehIdList.length > 0) {
          for (BigDecimal warehId : warehIdList) {
            warehIds += warehId + ",";
          }
          warehIds = warehIds.substring(0, warehIds.length() - 1);
        } else {
          warehIds = Global.UNKNOWN_ID + "";
        }

        // Only one delivery mode and one receipt mode take part here, a narrower set than the mode
        // lists of listAssisInfo.
        String rcvMode = "'RTRT'";
        String delivMode = "'RETL'";

        java.util.Date fromDate = (java.util.Date) optionsMap.get("FROM_DATE");
        java.util.Date toDate = (java.util.Date) optionsMap.get("TO_DATE");
        // A product option that is null adds no SQL condition. A non-null one adds its condition
        // and is bound below under the same test, so the text and the bindings must change
        // together.
        java.math.BigDecimal prodId = (java.math.BigDecimal) optionsMap.get("PROD_ID");
        java.math.BigDecimal prodClsId = (java.math.BigDecimal) optionsMap.get("PROD_CLS_ID");
        java.math.BigDecimal colorId = (java.math.BigDecimal) optionsMap.get("COLOR_ID");
        String edition = (String) optionsMap.get("EDITION");

        // calculate warehouses' goods stock qty

        String stkSql =
            "SELECT A.PROD_ID, B.OWNER_ID, SUM(A.STK_ON_HAND) AS STK_ON_HAND, SUM(A.QTY_CMTD) AS QTY_CMTD " +
            "FROM WAREH_STK A INNER JOIN WAREH B ON (A.WAREH_ID = B.WAREH_ID) " +
            "GROUP BY A.PROD_ID, B.OWNER_ID ";
        // calculate warehouses' goods sell qty
        String sql =
            "SELECT A.WAREH_ID, A.WAREH_NUM, A.WAREH_NAME, A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.PROD_CLS_CODE, "
            +
            "A.PROD_NAME, A.SPEC_GRP_ID, A.COLOR_ID, A.EDITION, A.SPEC_ID, " +
            "$IIF$(B.STK_ON_HAND IS NULL, 0, B.STK_ON_HAND - B.QTY_CMTD) AS STK_ON_HAND, " +
            "$IIF$(C.DELIV_QTY IS NULL, 0, C.DELIV_QTY) - $IIF$(D.RCV_QTY IS NULL, 0, D.RCV_QTY) AS SELL_QTY " +
            "FROM ((((SELECT A.OWNER_ID, A.WAREH_ID, C.UNIT_NUM AS WAREH_NUM, B.UNIT_NAME AS WAREH_NAME, D.PROD_ID, D.PROD_CODE, " +
                        "D.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, D.COLOR_ID, D.EDITION, D.SPEC_ID " +
                        "FROM ((WAREH A INNER JOIN SYS_UNIT B ON (A.WAREH_ID = B.UNIT_ID)) " +
                              "INNER JOIN SYS_UNIT_OWNER C ON (A.WAREH_ID = C.UNIT_ID AND A.OWNER_ID = C.OWNER_ID)), " +
                              "(PRODUCT D INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) " +
                        "WHERE A.WAREH_ID IN (" + warehIds + ")" +
                        (prodId == null ? "" : " AND D.PROD_ID = :PROD_ID") +
                        (prodClsId == null ? "" : " AND D.PROD_CLS_ID = :PROD_CLS_ID") +
                        (colorId == null ? "" : " AND D.COLOR_ID = :COLOR_ID") +
                        (edition == null ? "" : " AND D.EDITION = :EDITION") +
                        ") A " +
                  "LEFT OUTER JOIN (" + stkSql +
                             ") B ON (A.OWNER_ID = B.OWNER_ID AND A.PROD_ID = B.PROD_ID)) " +
                  "LEFT OUTER JOIN " +
                  "(" +
                  "SELECT A.UNIT_ID, C.PROD_ID, SUM(C.QTY) AS DELIV_QTY " +
                  "FROM ((STB A INNER JOIN GDN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GDN_NUM)) " +
                        "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " +
                  "WHERE A.EFFECTIVE = '" + "T" +
                  "' AND A.DOC_DATE BETWEEN :GDN_FROM_DOC_DATE AND :GDN_TO_DOC_DATE " +
                        "AND B.DELIV_MODE IN (" + delivMode +
                             ") GROUP BY A.UNIT_ID, C.PROD_ID" +
                        ") C ON (A.OWNER_ID = C.UNIT_ID AND A.PROD_ID = C.PROD_ID)) " +
                  "LEFT OUTER JOIN " +
                  "(" +
                  "SELECT A.UNIT_ID, C.PROD_ID, SUM(C.QTY) AS RCV_QTY " +
                  "FROM ((STB A INNER JOIN GRN B ON (A.UNIT_ID = B.UNIT_ID AND A.STB_NUM = B.GRN_NUM)) " +
                        "INNER JOIN STB_DTL C ON (A.UNIT_ID = C.UNIT_ID AND A.STB_NUM = C.STB_NUM)) " +
                  "WHERE A.EFFECTIVE = '" + "T" +
                  "' AND A.DOC_DATE BETWEEN :GRN_FROM_DOC_DATE AND :GRN_TO_DOC_DATE " +
                        "AND B.RCV_MODE IN (" + rcvMode +
                             ") GROUP BY A.UNIT_ID, C.PROD_ID" +
                  ") D ON (A.OWNER_ID = D.UNIT_ID AND A.PROD_ID = D.PROD_ID)) " +
            "ORDER BY A.WAREH_NUM, A.PROD_CODE";

        // STK_ON_HAND is stock on hand less committed quantity, summed over all warehouses of the
        // listed warehouse's owner; 10 on hand with 3 committed gives 7, and two listed warehouses
        // of one owner show the same figure. SELL_QTY is the owner unit's delivered minus received
        // quantity in the window, with 0 standing in for a missing side.
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        // Every product is paired with every listed warehouse before the optional conditions
        // apply, so without product options the result has one row per warehouse and product.
        st.prepare(sql);

        if (prodId != null) {
          st.setBigDecimal("PROD_ID", prodId);
        }
        if (prodClsId != null) {
          st.setBigDecimal("PROD_CLS_ID", prodClsId);
        }
        if (colorId != null) {
          st.setBigDecimal("COLOR_ID", colorId);
        }
        if (edition != null) {
          st.setString("EDITION", edition);
        }

        // Both halves of the sales calculation use the same FROM_DATE and TO_DATE; either one
        // being null fails here and returns false.
        st.setDate("GRN_FROM_DOC_DATE", new java.sql.Date(fromDate.getTime()));
        st.setDate("GRN_TO_DOC_DATE", new java.sql.Date(toDate.getTime()));
        st.setDate("GDN_FROM_DOC_DATE", new java.sql.Date(fromDate.getTime()));
        st.setDate("GDN_TO_DOC_DATE", new java.sql.Date(toDate.getTime()));

        // Rows are loaded into the record set the caller supplied in list.value, in the
        // warehouse-number and product-code order of the SQL.
        RecordSetHelper.loadFromResultSet(st.executeQuery(), ds);

        return true;
      } catch (Exception e) {
        ExceptionFormat.format(e, errMsg);
        return false;
      }
    }
}
