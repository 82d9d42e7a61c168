/*
 * Shows the full-function users stored in perm_superuser as a card list, and lets permitted users
 * open a modal add form or delete cards. loadSuperUserCard clears the entry, loads records with an
 * optional filter, sorts them by the user's simple pinyin, and fills the rows in one batch. It
 * also stores the record ids in the page cache under "ids", in row order, so that afterDeleteRow
 * can map a deleted row index back to a record. search builds an OR'd like filter and caches it in
 * serialized form, so that closedCallBack can reload with the same filter after an add.
 * preOpenForm cancels opening when the page validation returns a message.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 卡片视图列表，全功能用户的添加、删除、显示
 */
public class SuperUserCardPlugin extends AbstractBillPlugIn implements ClickListener, SearchEnterListener {
    /**
     * Page-cache key for the serialized search filter; search writes it and closedCallBack reads
     * it to keep the current search after an add.
     */
    public static final String SUPER_CARD_SEARCH_FILTER = "superCardSearchFilter";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String FORM_SUPERUSERCARD = "perm_superusercard";
    private static final Log logger = LogFactory.getLog(SuperUserCardPlugin.class);

    @Override
    public void initialize() {
        // del_superuser is checked in beforeClick so its deletion can be cancelled; btn_new and
        // usercard_add are handled in click.
        addClickListeners(new String[]{"del_superuser", "btn_new", "usercard_add"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Pressing enter in the "searchap" search box calls search on this plugin.
        Search searchControl = this.getControl("searchap");
        searchControl.addEnterListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a successful deleteentry operation, a notice is shown and all permission caches
        // are cleared.
        if (afterDoOperationEventArgs.getOperateKey().equals("deleteentry")) {
            getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”删除成功。", "SuperUserCardPlugin_0", "bos-permission-formplugin", new Object[0]));
            CacheMrg.clearAllCache();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The first load passes no filter, so every perm_superuser record is listed.
        loadSuperUserCard(null);
    }

    private void loadSuperUserCard(QFilter[] filters) {
        IDataModel model = this.getModel();
        // Existing rows are removed first so that a reload replaces the list rather than appending
        // to it.
        model.deleteEntryData(PROP_ENTRYENTITY);

        // Only the "user" property is selected; filters is null when no search is active.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(PERM_SUPERUSER_ENTITY, "user", filters);

        List<String> ids = new ArrayList<>(8);

        // With no records, an empty JSON list is stored under "ids" and the model is left with the
        // empty entry cleared above.
        if (null == dynamicObjects || 0 == dynamicObjects.length) {
            this.getPageCache().put("ids", SerializationUtils.toJsonString(ids));
            return;
        }
        // Sorts ascending by user.simplepinyin, with an empty pinyin replaced by a single space,
        // which sorts before letters and digits. For example, pinyins "zs", "" and "ab" give the
        // order " ", "ab", "zs", so users without pinyin come first.
        List<DynamicObject> sortedSuperUsers = Arrays.stream(dynamicObjects)
                .sorted(Comparator.comparing(x -> StringUtils.isEmpty(x.getString("user.simplepinyin")) ? " " : x.getString("user.simplepinyin")))
                .collect(Collectors.toList());

        // Rows are filled between beginInit and endInit, and the view is refreshed once with
        // updateView after the batch is done.
        this.getModel().beginInit();
        // createNewEntryRow会影响批量加载速度
        TableValueSetter vs = new TableValueSetter("useravatarfield", "userfield", "userfnumber");

        // Records whose user is null are skipped in both the rows and ids, which keeps ids index i
        // aligned with entry row i.
        for (DynamicObject dy : sortedSuperUsers) {
            DynamicObject user = dy.getDynamicObject("user");
            if (null == user) {
                continue;
            }
            ids.add(dy.getString("id"));
            // Values follow the TableValueSetter column order: picture to useravatarfield, name to
            // userfield, number to userfnumber.
            vs.addRow(new Object[]{user.get("picturefield"), user.get("name"), user.get("number")});
        }

        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(PROP_ENTRYENTITY, vs);
        this.getModel().endInit();
        this.getView().updateView(PROP_ENTRYENTITY);

        // The JSON id list is what afterDeleteRow reads back to find the record behind a row.
        this.getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The same current user id is used for the admin check and the form permission check.
        long curUserId = RequestContext.get().getCurrUserId();
        if ("btn_new".equalsIgnoreCase(key) || "usercard_add".equalsIgnoreCase(key)) {
            // Adding is allowed when the user either is an admin of type "10" or has the listed
            // permission on perm_superusercard. A denial shows a 2000 ms tip instead.
            boolean hasPermission = PermissionServiceHelper.checkPermission(curUserId, "0XWTKVOQW+ML", FORM_SUPERUSERCARD, "47156aff000000ac");
            boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(curUserId, "10");
            if (!isSuperAdminUser && !hasPermission) {
                getView().showTipNotification(ResManager.loadKDString("没有操作权限。", "SuperUserCardPlugin_1", "bos-permission-formplugin", new Object[0]), 2000);
            } else {
                // A null pk opens the perm_superuser form as a new record rather than in edit
                // status.
                this.showCardAdd(null);
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Deleting needs both the admin type and the delete permission, unlike adding, which needs
        // either one. Cancelling the event stops the row deletion, so afterDeleteRow does not run.
        if ("del_superuser".equalsIgnoreCase(key)) {
            long curUserId = RequestContext.get().getCurrUserId();
            boolean isSuperAdminUser = PermissionServiceHelper.isAdminUser(curUserId, "10");
            boolean canDelSuperUser = PermissionServiceHelper.checkPermission(curUserId, "0XWTKVOQW+ML", FORM_SUPERUSERCARD, "4715e1f1000000ac");
            boolean canUse = isSuperAdminUser && canDelSuperUser;
            if (!canUse) {
                getView().showTipNotification(ResManager.loadKDString("没有操作权限。", "SuperUserCardPlugin_1", "bos-permission-formplugin", new Object[0]), 2000);
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only the first row index in the event is handled.
        int i = e.getRowIndexs()[0];
        // Removing at the row index shifts the remaining ids the same way the rows shift. For
        // example, ids [a, b, c] with row 1 deleted leaves [a, c] for rows 0 and 1.
        List<String> ids = SerializationUtils.fromJsonString(this.getPageCache().getBigObject("ids"), ArrayList.class);
        Object id = ids.remove(i);
        // The record is loaded before deletion so that the user's name and number are still
        // available for the log.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, PERM_SUPERUSER_ENTITY);
        DynamicObject user = dy.getDynamicObject("user");
        // Deletes the perm_superuser record by the id taken from the cache.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY), new Object[]{id});
        if (user != null) {
            // The user's pk is parsed to a Long for the form-rights cancellation below.
            Long toDeleteUserId = Long.parseLong(user.getPkValue().toString());

            //全功能用户列表的删除单据
            CacheMrg.clearAllCache();
            String formNum = PERM_SUPERUSER_ENTITY;
            String curLogAppId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());

            //需要用户对象
            String name = user.getString("name");
            String uNum = user.getString("number");
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("删除全功能用户", "SuperUserCardPlugin_2", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("全功能用户：%1$s，删除成功。", "SuperUserCardPlugin_6", "bos-permission-formplugin");
            String[] opDescParam = new String[]{name};
            String oldOpDescription = String.format(ResManager.loadKDString("全功能用户：%1$s，删除成功。", "SuperUserCardPlugin_6", "bos-permission-formplugin", new Object[0]), name);

            // Writes an operation log keyed by the user number, with the localized description
            // formatted with the user name.
            PermCommonUtil.addLog(null, null, formNum, uNum, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, curLogAppId);

            // When authority change notice is enabled, shown form rights are cancelled for the
            // removed user. A failure is only logged as a warning, so the deletion still stands.
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    List<Long> userIds = new ArrayList<>(10);
                    userIds.add(toDeleteUserId);
                    FormConfigFactory.cancelShowFormRights(userIds);
                } catch (Exception exception) {
                    logger.warn("[clearDynamicCache]清除领域缓存异常", exception);
                }
            }

        }
        // The shortened list is written back so that the next deletion maps rows correctly.
        this.getPageCache().putBigObject("ids", SerializationUtils.toJsonString(ids));
    }

    /**
     * Opens perm_superuser modally, in edit status when a pk is given. The "addNew" close callback
     * routes the result back to closedCallBack.
     */
    private void showCardAdd(Object pkValue) {
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(PERM_SUPERUSER_ENTITY);
        if (pkValue != null) {
            param.setStatus(OperationStatus.EDIT);
            param.setPkId(pkValue);
        }
        param.setCloseCallBack(new CloseCallBack(this, "addNew"));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Null return data means the add form closed without saving, so no reload is done.
        if (e.getReturnData() == null) {
            return;
        }
        if (e.getActionId().equals("addNew")) {
            if (e.getReturnData() != null) {
                getView().showSuccessNotification(ResManager.loadKDString("“全功能用户”添加成功。", "SuperUserCardPlugin_5", "bos-permission-formplugin", new Object[0]));
            }
            // Reapplies the cached search filter, if any, so the list after an add keeps the
            // current search.
            QFilter[] filters = null;
            String searchFilter = this.getPageCache().get(SUPER_CARD_SEARCH_FILTER);
            if (StringUtils.isNotEmpty(searchFilter)) {
                QFilter filter = QFilter.fromSerializedString(searchFilter);
                filters = new QFilter[]{filter};
            }
            loadSuperUserCard(filters);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Resets the data-changed flag and removed-items state so that loaded or deleted rows do
        // not count as pending changes at close.
        this.getModel().setDataChanged(false);
        this.getModel().getDataEntity().getDataEntityState().setRemovedItems(false);
    }

    /**
     * 按搜索文本过滤并重新加载，脱敏或加密的用户字段不参与查询
     * @param event
     */
    @Override
    public void search(SearchEnterEvent event) {
        // With empty text, filters stays null and a null filter is cached, so a blank search lists
        // every record.
        QFilter[] filters = null;
        // 查询文本
        String search_text = event.getText();
        // 查询条件
        List<String> fieldNames = event.getFieldNames();
        QFilter f = null;
        if (StringUtils.isNotEmpty(search_text)) {
            String trueNameStatusKey = "user.name";
            String phoneStatusKey = "user.phone";
            String emailStatusKey = "user.email";
            String numberStatusKey = "user.number";

            // The privacy checks use the bos_user properties that back the four user.* search
            // fields.
            IDataEntityType mainType = EntityMetadataCache.getDataEntityType("bos_user");
            DataEntityPropertyCollection properties = mainType.getProperties();
            IDataEntityProperty trueNameDEP = properties.get("name");
            IDataEntityProperty phoneDEP = properties.get("phone");
            IDataEntityProperty emailDEP = properties.get("email");
            IDataEntityProperty numberDEP = properties.get("number");
            String localeName = RequestContext.get().getLang().name();


            // Desensitization is checked for the "LIST" scene in the current request language.
            boolean trueNameDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(trueNameDEP, localeName, "LIST", null);
            boolean phoneDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(phoneDEP, localeName, "LIST", null);
            boolean emailDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(emailDEP, localeName, "LIST", null);
            boolean numberDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(numberDEP, localeName, "LIST", null);

            boolean trueNameEncrypt = PrivacyCenterServiceHelper.isEncryptField(trueNameDEP);
            boolean phoneEncrypt = PrivacyCenterServiceHelper.isEncryptField(phoneDEP);
            boolean emailEncrypt = PrivacyCenterServiceHelper.isEncryptField(emailDEP);
            boolean numberEncrypt = PrivacyCenterServiceHelper.isEncryptField(numberDEP);

            List<QFilter> qFilterList = new ArrayList<>(10);
            // Each searched field gets a like "%text%" filter, except the four user fields when
            // they are desensitized or encrypted; any other field name is always included.
            for (int i = 0; i < fieldNames.size(); i++) {
                String property = fieldNames.get(i);
                if (Objects.equals(trueNameStatusKey, property) && (trueNameDesensitize || trueNameEncrypt)) {
                    continue;
                }
                if (Objects.equals(phoneStatusKey, property) && (phoneDesensitize || phoneEncrypt)) {
                    continue;
                }
                if (Objects.equals(emailStatusKey, property) && (emailDesensitize || emailEncrypt)) {
                    continue;
                }
                if (Objects.equals(numberStatusKey, property) && (numberDesensitize || numberEncrypt)) {
                    continue;
                }
                qFilterList.add(new QFilter(property, "like", "%" + search_text + "%"));
            }

            // The first filter becomes f and the rest are OR'd onto it. For example, with
            // user.name encrypted and user.number searched, only the user.number filter remains.
            // If every field is skipped, f stays null and the array holds a single null entry.
            for (int i = 0; i < qFilterList.size(); i++) {
                if (i == 0) {
                    f = qFilterList.get(i);
                    continue;
                }
                f.or(qFilterList.get(i));
            }
            filters = new QFilter[]{f};
        }
        // The serialized filter cached here is what closedCallBack rebuilds with
        // QFilter.fromSerializedString.
        if (f != null) {
            this.getPageCache().put(SUPER_CARD_SEARCH_FILTER, f.toSerializedString());
        } else {
            this.getPageCache().put(SUPER_CARD_SEARCH_FILTER, null);
        }
        loadSuperUserCard(filters);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A non-empty validation message cancels opening and is shown as the cancel message.
        String mes = PermCommonUtil.validateOpenSuperUserPage();
        if (!StringUtils.isEmpty(mes)) {
            e.setCancel(true);
            e.setCancelMessage(mes);
        }
    }
}
