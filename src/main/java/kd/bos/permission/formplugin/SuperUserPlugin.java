/*
 * Modal add form that saves one new perm_superuser record for a chosen user. afterCreateNewData
 * limits the user F7 to enabled, non-forbidden users matching user type 1 who are not already in
 * perm_superuser. The save button validates the choice and checks for duplicates again. It then
 * saves, returns the user pk to the parent, writes an operation log, clears caches, sets the
 * parent's "pkvalue" and closes. preOpenForm runs the same open validation as the card list.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class SuperUserPlugin extends AbstractFormPlugin {

	/**
	 * Also used as the case label in click, so it must match the button key.
	 */
	public static final String BTN_SAVE = "btnsave";

	private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";
	
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	private static final Log logger = LogFactory.getLog(SuperUserPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(BTN_SAVE);
	}
	
	/* 
	 * 整单数据初始化之后触发该事件。
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		
		// Every existing record is loaded so that its user can be excluded from the F7.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(PERM_SUPERUSER_ENTITY, "user", null);
		
		ArrayList<Object> ids = new ArrayList<>();
		
		for(DynamicObject dynamicObject: dynamicObjects) {
			DynamicObject userObj = dynamicObject.getDynamicObject("user");
			// Records without a user add nothing to the exclusion list.
			if(userObj!=null)
				ids.add(userObj.getPkValue());
		}
		
		BasedataEdit baseDataF7 = this.getControl("user");
		
		// Combines the type-1 user filter with "id not in" the existing users, enable = "1" and
		// isforbidden = "0".
		QFilter qFilter = UserUtils.getUserTypesLikeFilter(Lists.newArrayList(1L))
				.and("id", "not in", ids).and("enable", "=", "1").and("isforbidden", "=", "0");
		//过滤掉已经被添加的全功能用户
		baseDataF7.setQFilter(qFilter);

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) (evt.getSource())).getKey();
		switch (key) {
		case BTN_SAVE:
			// The parent model is captured before this view closes, because "pkvalue" is set on it
			// at the end.
			IFormView parentView = this.getView().getParentView();
			IDataModel parentModel = parentView.getModel();

			DynamicObject user = (DynamicObject) this.getModel().getValue("user");
			// Without a chosen user, an error is shown and nothing is saved.
			if (user == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请输入用户信息。", "SuperUserPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
			}
			// The F7 filter was built when the form was created, so existence is queried again at
			// save time. A duplicate shows a 2000 ms tip and stops.
			boolean exists = QueryServiceHelper.exists(PERM_SUPERUSER_ENTITY, new QFilter[] { new QFilter("user", "=", user.getPkValue()) });
			if (exists) {
				this.getView().showTipNotification("“" + user.getString("name") + "”" + ResManager.loadKDString("已存在。", "SuperUserPlugin_1", SYSTEM_TYPE, new Object[0]), 2000);
				return;
			}

			MainEntityType type = EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY);
			DynamicObject dynamicObject = this.getModel().getDataEntity();
			// Saves this form's own data entity as the perm_superuser record.
			BusinessDataServiceHelper.save(type, new DynamicObject[] { dynamicObject });
			// 传递参数给父页面
			this.getView().returnDataToParent(user.getPkValue());
			// The pk is read after the save and cast to String. An empty value selects the failure
			// log branch below.
			String pkValue = (String) this.getModel().getDataEntity().getPkValue();
			//记录操作日志
			if (null != user) {
				String formNum = PERM_SUPERUSER_ENTITY;
				String curLogAppId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
				String name = user.getString("name");
				String uNum = user.getString("number");
				// Both branches log the "save" operation with the user number; only the
				// description text differs.
				if (StringUtils.isNotEmpty(pkValue)) {
					MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("添加全功能用户", "SuperUserPlugin_2", SYSTEM_TYPE);
					MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("全功能用户：%1$s，添加成功。", "SuperUserPlugin_3", SYSTEM_TYPE);
					String[] opDescParam = new String[] { name };
					String oldOpDescription = String.format(ResManager.loadKDString("全功能用户：%1$s，添加成功。","SuperUserPlugin_3", SYSTEM_TYPE, new Object[0]), name);
					PermCommonUtil.addLog(null, null, formNum, uNum, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge,
							opDescParam, oldOpDescription, null, null, curLogAppId);
				} else {
					MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("添加全功能用户", "SuperUserPlugin_2", SYSTEM_TYPE);
					MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("全功能用户：%1$s，添加失败。", "SuperUserPlugin_4", SYSTEM_TYPE);
					String[] opDescParam = new String[] { name };
					String oldOpDescription = String.format(ResManager.loadKDString("全功能用户：%1$s，添加失败。","SuperUserPlugin_4", SYSTEM_TYPE, new Object[0]), name);
					PermCommonUtil.addLog(null, null, formNum, uNum, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge,
							opDescParam, oldOpDescription, null, null, curLogAppId);
				}
			}
			
			// The user pk is cast to Long for the form-rights cancellation. All caches are cleared
			// whichever log branch ran.
			Long userId = (Long)user.getPkValue();
			//清空所有缓存
			CacheMrg.clearAllCache();
			//清除表单权限缓存
			if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
				try {
					//根据userId 清除领域状态
					List<Long> userIds = new ArrayList<>(10);
					userIds.add(userId);
					FormConfigFactory.cancelShowFormRights(userIds);
				} catch (Exception e) {
					// A failure is only logged as a warning, so the save and close still go ahead.
					logger.warn("[clearDynamicCache]清除领域缓存异常", e);
				}
			}

			// The return data set above reaches the parent's close callback when this view closes.
			parentModel.setValue("pkvalue", pkValue);
			this.getView().close();
		}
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
