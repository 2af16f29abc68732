/*
 * Builds a per-person summary of sales daily report access counts, split into web and mobile, and
 * shows it in the mobile table yrpg_mobtableap. Both the new-data event and the yrpg_buttonap
 * click query yrpg_exp_saledaily_count and split the rows by yrpg_type into a web set and a mob
 * set. They then merge the two sets by person number, keeping each side's count and the later
 * access time. The merged DataSet is wrapped in SaleDailyAccessDataHandler and attached to the
 * table through setMobTable, and the table pulls its rows from that handler when it renders. The
 * click path can narrow the query to the persons chosen in yrpg_mulperson, and it refreshes the
 * view afterwards.
 */
package yrpg.slm.ebgt.plugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按人员汇总销售日报的网页端与移动端访问次数
 */
public class SaleDailyAccessSumFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener
{

    /**
     * Click listening must be registered here, or click never receives yrpg_buttonap events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button button = this.getView().getControl("yrpg_buttonap");
        button.addClickListener(this);
    }

    /**
     * Re-runs the summary for the current person selection. The key check ignores any other
     * control that routes its clicks here.
     */
    @Override
    public void click(EventObject evt) {
        Control source=(Control)evt.getSource();
        if (StringUtils.equals("yrpg_buttonap",source.getKey()))
        {
            DataSet dsCount=null;
            // yrpg_mulperson is a multi-select person field. A missing or empty selection means
            // all creators are queried with no filter.
            DynamicObjectCollection users=this.getModel().getDataEntity().getDynamicObjectCollection("yrpg_mulperson");
            if (users==null||users.size()==0)
            {
                dsCount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_count", "creator.name creatorname,creator.number creatornum,org.name orgname,org.number orgnum,yrpg_type,yrpg_count,yrpg_time",
                        null, null);
            }
            else
            {
                // Each entry holds the selected person under fbasedataid. Their ids feed an in
                // filter on creator, and duplicate selections collapse in the set.
                Set<Long> userIds = users.stream().map(x -> x.getLong("fbasedataid.id")).collect(Collectors.toSet());
                dsCount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_count", "creator.name creatorname,creator.number creatornum,org.name orgname,org.number orgnum,yrpg_type,yrpg_count,yrpg_time",
                        new QFilter[] {new QFilter("creator", "in", userIds) }, null);
            }

            // With no rows the handler is still attached, so the table is rebuilt empty instead of
            // keeping the rows of an earlier query.
            if (dsCount.isEmpty()){
                setMobTable("yrpg_mobtableap", new SaleDailyAccessDataHandler(dsCount));
                this.getView().updateView();
                return;
            }
            DataSet dsJoin=null;
            // Columns get a and b prefixes so the web and mob sides keep distinct names after the
            // join. copy() is taken before each filter so both subsets come from the same query
            // result.
            DataSet dsWeb = dsCount.copy().filter("yrpg_type='web'").select("creatornum acreatornum,creatorname acreatorname,orgname aorgname,orgnum aorgnum,yrpg_count ayrpg_count,yrpg_time ayrpg_time");
            DataSet dsMob = dsCount.copy().filter("yrpg_type='mob'").select("creatornum bcreatornum,creatorname bcreatorname,orgname borgname,orgnum borgnum,yrpg_count byrpg_count,yrpg_time byrpg_time");
            // When one side has no rows, the other side is renamed straight to the output columns.
            // The missing count becomes the literal 0, and that side's own time becomes
            // latesttime.
            if (dsWeb.isEmpty())
            {
                 dsJoin=dsMob.copy().select("bcreatorname creatorname,bcreatornum creatornum,borgname orgname,borgnum orgnum,0 ayrpg_count,byrpg_count,byrpg_time latesttime");
            }else if (dsMob.isEmpty())
            {
                dsJoin=dsWeb.copy().select("acreatorname creatorname,acreatornum creatornum,aorgname orgname,aorgnum orgnum,ayrpg_count,0 byrpg_count,ayrpg_time latesttime");
            }
            else
            {
                 // A full join on person number keeps people who appear on only one side. For them
                 // the other side's columns are null, so name and org come from whichever side
                 // exists. Example: web count 3 at time T1 and mob count 5 at a later T2 give
                 // ayrpg_count 3, byrpg_count 5 and latesttime T2. A mob-only person gets
                 // byrpg_time and a null web count.
                 dsJoin=dsWeb.fullJoin(dsMob).on("acreatornum","bcreatornum")
                        .select(new String[]{"acreatornum","acreatorname","aorgname","aorgnum","ayrpg_count","ayrpg_time"},
                                new String[]{"bcreatornum","bcreatorname","borgname","borgnum","byrpg_count","byrpg_time"}).finish()
                        .select("case when acreatornum is null then bcreatornum else acreatornum end creatornum,case when acreatornum is null then bcreatorname else acreatorname end creatorname" +
                        ",case when acreatornum is null then borgname else aorgname end orgname,case when acreatornum is null then borgnum else aorgnum end orgnum" +
                        ",ayrpg_count ,byrpg_count" +
                        ",case when acreatornum is null then byrpg_time when bcreatornum is null then ayrpg_time when ayrpg_time>byrpg_time then ayrpg_time else byrpg_time end latesttime");
            }

            setMobTable("yrpg_mobtableap", new SaleDailyAccessDataHandler(dsJoin));
            // Re-renders the view so the table asks the newly attached handler for its rows.
            this.getView().updateView();
        }
    }

    @Override
    public void initialize() {

    }

    /**
     * Fills the table once, over all creators, when the form's data is created. Unlike click, it
     * does not refresh the view, and it attaches nothing when the query is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DataSet dsCount = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_count", "creator.name creatorname,creator.number creatornum,org.name orgname,org.number orgnum,yrpg_type,yrpg_count,yrpg_time",
                null, null);
        if (dsCount.isEmpty()){ return;}
        DataSet dsJoin=null;
        DataSet dsWeb = dsCount.copy().filter("yrpg_type='web'").select("creatornum acreatornum,creatorname acreatorname,orgname aorgname,orgnum aorgnum,yrpg_count ayrpg_count,yrpg_time ayrpg_time");
        DataSet dsMob = dsCount.copy().filter("yrpg_type='mob'").select("creatornum bcreatornum,creatorname bcreatorname,orgname borgname,orgnum borgnum,yrpg_count byrpg_count,yrpg_time byrpg_time");
        if (dsWeb.isEmpty())
        {
            dsJoin=dsMob.copy().select("bcreatorname creatorname,bcreatornum creatornum,borgname orgname,borgnum orgnum,0 ayrpg_count,byrpg_count,byrpg_time latesttime");
        }else if (dsMob.isEmpty())
        {
            dsJoin=dsWeb.copy().select("acreatorname creatorname,acreatornum creatornum,aorgname orgname,aorgnum orgnum,ayrpg_count,0 byrpg_count,ayrpg_time latesttime");
        }
        else
        {
            // This merge repeats the steps in click, so a change to the output columns must be
            // made in both places and in SaleDailyAccessDataHandler.
            dsJoin=dsWeb.fullJoin(dsMob).on("acreatornum","bcreatornum")
                    .select(new String[]{"acreatornum","acreatorname","aorgname","aorgnum","ayrpg_count","ayrpg_time"},
                            new String[]{"bcreatornum","bcreatorname","borgname","borgnum","byrpg_count","byrpg_time"}).finish()
                    .select("case when acreatornum is null then bcreatornum else acreatornum end creatornum,case when acreatornum is null then bcreatorname else acreatorname end creatorname" +
                            ",case when acreatornum is null then borgname else aorgname end orgname,case when acreatornum is null then borgnum else aorgnum end orgnum" +
                            ",ayrpg_count ,byrpg_count" +
                            ",case when acreatornum is null then byrpg_time when bcreatornum is null then ayrpg_time when ayrpg_time>byrpg_time then ayrpg_time else byrpg_time end latesttime");
        }

        setMobTable("yrpg_mobtableap", new SaleDailyAccessDataHandler(dsJoin));
    }

    /**
     * Registers the form as the column listener, plus a package-data listener that hands the given
     * handler to the table; the table then calls handleData to get its rows. Each call adds new
     * listeners to the same control.
     */
    public void setMobTable(String tag, IMobTablePackageDataHandler mobTablePackageDataHandler) {
        MobTable mobTable = (MobTable) this.getControl(tag);
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(mobTablePackageDataHandler));
    }

    /**
     * Turns each row of the merged DataSet into one table row. It relies on the output names
     * creatornum, creatorname, orgnum, orgname, ayrpg_count, byrpg_count and latesttime.
     */
    class SaleDailyAccessDataHandler extends MobTablePackageDataHandler {
        private DataSet ds ;
        public SaleDailyAccessDataHandler(DataSet objDs) {
            this.ds = objDs;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            int index =0;
            // index is the row's position, starting at 0, and is used to build the row template
            // from the table's columns.
            for (Row r : ds) {
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);

                mobTableRowData.setValue("yrpg_orgnumber", r.getString("orgnum"));
                mobTableRowData.setValue("yrpg_orgname", r.getString("orgname"));
                mobTableRowData.setValue("yrpg_personnumber", r.getString("creatornum"));
                mobTableRowData.setValue("yrpg_personname", r.getString("creatorname"));
                // The web count fills yrpg_querytimepc and the mob count fills yrpg_querytimeapp.
                mobTableRowData.setValue("yrpg_querytimepc", r.getInteger("ayrpg_count"));
                mobTableRowData.setValue("yrpg_querytimeapp", r.getInteger("byrpg_count"));
                mobTableRowData.setValue("yrpg_date", r.getString("latesttime"));
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // getFmtInfo comes from the base handler and supplies the column formatting for the
            // columns in args.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

}
