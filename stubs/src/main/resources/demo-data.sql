-- Demo data: a small finance company with users, roles, business roles, rules and administrators.

-- users (10 is the demo administrator)
insert into t_sec_user (fid, fnumber, ftruename, fphone, femail, fpicturefield, fsimplepinyin, fenable, fisforbidden, fusertype) values
  (10, 'admin', '管理员', '13800000010', 'admin@demo.com', null, 'gly', '1', '0', '1'),
  (11, 'zhangsan', '张三', '13800000011', 'zhangsan@demo.com', 'avatar/zhangsan.png', 'zs', '1', '0', '1'),
  (12, 'lisi', '李四', '13800000012', 'lisi@demo.com', null, 'ls', '1', '0', '1'),
  (13, 'wangwu', '王五', '13800000013', 'wangwu@demo.com', null, 'ww', '1', '0', '1'),
  (14, 'zhaoliu', '赵六', '13800000014', 'zhaoliu@demo.com', null, 'zl', '0', '0', '1'),
  (15, 'sunqi', '孙七', '13800000015', 'sunqi@demo.com', null, 'sq', '1', '1', '1'),
  (16, 'zhouba', '周八', '13800000016', 'zhouba@demo.com', null, 'zb', '1', '0', '2'),
  (17, 'wujiu', '吴九', '13800000017', 'wujiu@demo.com', null, 'wj', '1', '0', '2,1');
insert into t_sec_user_l (fid, flocaleid, ftruename) values
  (10, 'zh_CN', '管理员'), (11, 'zh_CN', '张三'), (12, 'zh_CN', '李四'), (13, 'zh_CN', '王五'),
  (14, 'zh_CN', '赵六'), (15, 'zh_CN', '孙七'), (16, 'zh_CN', '周八'), (17, 'zh_CN', '吴九'),
  (10, 'en_US', 'Administrator'), (11, 'en_US', 'Zhang San'), (12, 'en_US', 'Li Si'), (17, 'en_US', 'Wu Jiu');
-- phone numbers are desensitized in lists, so the full-function user search skips them
update t_meta_entityfield set fisdesensitize = '1' where fentitynum = 'bos_user' and fkey = 'phone';

-- organisations and user groups
insert into t_org_org (fid, fnumber, fname) values (100, 'HQ', '总公司'), (101, 'EAST', '华东公司'), (102, 'SOUTH', '华南公司');
insert into t_org_org_l (fid, flocaleid, fname) values
  (100, 'zh_CN', '总公司'), (101, 'zh_CN', '华东公司'), (102, 'zh_CN', '华南公司'),
  (100, 'en_US', 'Head Office'), (101, 'en_US', 'East Branch'), (102, 'en_US', 'South Branch');
insert into t_sec_usergroup (fid, fnumber, fname) values (200, 'UG01', '财务组'), (201, 'UG02', '应付组');
insert into t_sec_usergroup_l (fid, flocaleid, fname) values
  (200, 'zh_CN', '财务组'), (201, 'zh_CN', '应付组'), (200, 'en_US', 'Finance'), (201, 'en_US', 'Payables');
insert into t_sec_usergroupstaff (fusergroupid, fuserid) values (200, 12), (200, 17), (201, 13), (201, 17);

-- a cloud, two apps, three business entities and a template
insert into t_meta_bizcloud (fid, fnumber, fname) values ('FICLOUD', 'fi', '财务云');
insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('FICLOUD', 'zh_CN', '财务云'), ('FICLOUD', 'en_US', 'Finance Cloud');
insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid) values ('GLAPP', 'gl', '总账', 'FICLOUD'), ('APAPP', 'ap', '应付', 'FICLOUD');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values
  ('GLAPP', 'zh_CN', '总账'), ('APAPP', 'zh_CN', '应付'), ('GLAPP', 'en_US', 'General Ledger'), ('APAPP', 'en_US', 'Payables');
insert into t_meta_entitydesign (fid, fnumber, fname, fbizappid, fistemplate, fmodeltype, ftablename) values
  ('gl_voucher', 'gl_voucher', '凭证', 'GLAPP', '0', 'BillFormModel', 't_gl_voucher'),
  ('gl_account', 'gl_account', '科目', 'GLAPP', '0', 'BaseFormModel', 't_gl_account'),
  ('ap_finapbill', 'ap_finapbill', '财务应付单', 'APAPP', '0', 'BillFormModel', 't_ap_finapbill'),
  ('ap_billtpl', 'ap_billtpl', '应付单模板', 'APAPP', '1', 'BillFormModel', 't_ap_finapbill');
insert into t_meta_entitydesign_l (fid, flocaleid, fname) values
  ('gl_voucher', 'zh_CN', '凭证'), ('gl_account', 'zh_CN', '科目'), ('ap_finapbill', 'zh_CN', '财务应付单'),
  ('gl_voucher', 'en_US', 'Voucher'), ('gl_account', 'en_US', 'Account'), ('ap_finapbill', 'en_US', 'AP Bill');
insert into t_meta_entityfield (fentitynum, fkey, fcolumn, fdatatype, frefentity, fseq) values
  ('gl_voucher', 'id', 'fid', 'long', null, 0),
  ('gl_voucher', 'billno', 'fbillno', 'string', null, 1),
  ('gl_voucher', 'org', 'forgid', 'basedata', 'bos_org', 2),
  ('gl_voucher', 'bizdate', 'fbizdate', 'date', null, 3),
  ('gl_voucher', 'amount', 'famount', 'long', null, 4),
  ('gl_voucher', 'creator', 'fcreatorid', 'basedata', 'bos_user', 5),
  ('gl_account', 'id', 'fid', 'long', null, 0),
  ('gl_account', 'number', 'fnumber', 'string', null, 1),
  ('gl_account', 'name', 'fname', 'string', null, 2),
  ('gl_account', 'org', 'forgid', 'basedata', 'bos_org', 3),
  ('ap_finapbill', 'id', 'fid', 'long', null, 0),
  ('ap_finapbill', 'billno', 'fbillno', 'string', null, 1),
  ('ap_finapbill', 'org', 'forgid', 'basedata', 'bos_org', 2),
  ('ap_finapbill', 'supplier', 'fsupplier', 'string', null, 3),
  ('ap_finapbill', 'amount', 'famount', 'long', null, 4);
insert into t_meta_entityoperation (fentitynum, fkey, fname, fseq) values
  ('gl_voucher', 'save', '保存', 1), ('gl_voucher', 'submit', '提交', 2), ('gl_voucher', 'audit', '审核', 3), ('gl_voucher', 'delete', '删除', 4),
  ('gl_account', 'save', '保存', 1), ('gl_account', 'enable', '启用', 2), ('gl_account', 'delete', '删除', 3),
  ('ap_finapbill', 'save', '保存', 1), ('ap_finapbill', 'submit', '提交', 2), ('ap_finapbill', 'audit', '审核', 3), ('ap_finapbill', 'delete', '删除', 4);
-- the AP bill is also used in the general ledger app
insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('GLAPP', 'ap_finapbill');

-- permission items
insert into t_perm_permitem (fid, fnumber, fname) values
  ('47150e89000000ac', 'view', '查看'), ('47156aff000000ac', 'new', '新增'),
  ('4715a0df000000ac', 'modify', '修改'), ('4715e1f1000000ac', 'delete', '删除');

-- administrators: admin is a super administrator (type 10); lisi's group is of another type;
-- wujiu's group belongs to a disabled scheme
insert into t_perm_adminscheme (fid, fnumber, fname, fenable) values ('AS1', 'AS001', '默认管理方案', '1'), ('AS2', 'AS002', '停用管理方案', '0');
insert into t_perm_admingroup (fid, fnumber, fname, fadminscheme, fadmintype) values
  ('AG1', 'AG001', '超级管理员组', 'AS1', '10'), ('AG2', 'AG002', '财务管理员组', 'AS1', '20'), ('AG3', 'AG003', '旧管理员组', 'AS2', '20');
insert into t_perm_admingroup_l (fid, flocaleid, fname) values
  ('AG1', 'zh_CN', '超级管理员组'), ('AG2', 'zh_CN', '财务管理员组'), ('AG3', 'zh_CN', '旧管理员组'), ('AG1', 'en_US', 'Super Administrators');
insert into t_perm_useradmingroup (fuserid, fadmingroupid) values (10, 'AG1'), (12, 'AG2'), (17, 'AG3');

-- full-function users
insert into t_perm_superuser (fid, fuserid) values ('SU01', 11), ('SU02', 13);

-- common roles (R04 disabled, R05 in the default role group)
insert into t_perm_role (fid, fnumber, fname, fenable, fgroupid) values
  ('R01', 'R001', '总账会计', '1', 'RG01'), ('R02', 'R002', '应付专员', '1', 'RG01'), ('R03', 'R003', '审核岗', '1', 'RG01'),
  ('R04', 'R004', '停用角色', '0', 'RG01'), ('R05', 'R005', '默认角色', '1', '3G8DIP1FPT8X');
insert into t_perm_role_l (fid, flocaleid, fname) values
  ('R01', 'zh_CN', '总账会计'), ('R02', 'zh_CN', '应付专员'), ('R03', 'zh_CN', '审核岗'), ('R04', 'zh_CN', '停用角色'), ('R05', 'zh_CN', '默认角色'),
  ('R01', 'en_US', 'GL Accountant'), ('R02', 'en_US', 'AP Clerk'), ('R03', 'en_US', 'Auditor');
insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) values
  ('R01', 'GLAPP', 'gl_voucher', '47150e89000000ac'), ('R01', 'GLAPP', 'gl_voucher', '47156aff000000ac'),
  ('R01', 'GLAPP', 'gl_voucher', '4715a0df000000ac'), ('R01', 'GLAPP', 'gl_account', '47150e89000000ac'),
  ('R02', 'APAPP', 'ap_finapbill', '47150e89000000ac'), ('R02', 'APAPP', 'ap_finapbill', '47156aff000000ac'),
  ('R02', 'APAPP', 'ap_finapbill', '4715a0df000000ac'), ('R02', 'APAPP', 'ap_finapbill', '4715e1f1000000ac'),
  ('R03', 'GLAPP', 'gl_voucher', '47150e89000000ac'), ('R03', 'APAPP', 'ap_finapbill', '47150e89000000ac'),
  ('R04', 'GLAPP', 'gl_voucher', '4715e1f1000000ac'), ('R05', 'GLAPP', 'gl_account', '47150e89000000ac');

-- field permissions ('10' cannot read, '20' cannot edit, '0' no control)
insert into t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) values
  ('FPD1', 'GLAPP', 'gl_voucher', 'amount', '10'), ('FPD2', 'APAPP', 'ap_finapbill', 'supplier', '20'),
  ('FPD3', 'GLAPP', 'gl_account', 'name', '0');
insert into t_perm_rolefieldperm (froleid, ffieldpermid) values ('R01', 'FPD1'), ('R02', 'FPD2');
insert into t_perm_fieldscheme (fid, fnumber, fname, fenable, ffieldfrom, fcontrolmode, fcontrolfieldtype) values
  ('FS1', 'FS001', '金额字段方案', '1', '1', '10', 'AmountField'),
  ('FS2', 'FS002', '应付单明细方案', '1', '2', '20', null),
  ('FS3', 'FS003', '停用方案', '0', '1', '10', 'AmountField');
insert into t_perm_fieldscheme_l (fid, flocaleid, fname) values
  ('FS1', 'zh_CN', '金额字段方案'), ('FS2', 'zh_CN', '应付单明细方案'), ('FS3', 'zh_CN', '停用方案'),
  ('FS1', 'en_US', 'Amount fields'), ('FS2', 'en_US', 'AP bill fields');
insert into t_perm_fieldschemed (fid, ffieldname, fcontrolmode) values ('FS2', 'supplier', '20'), ('FS2', 'amount', '10');
insert into t_perm_rolefieldscheme (froleid, fappid, fentnum, ffieldpermschemeid) values
  ('R01', 'GLAPP', 'gl_voucher', 'FS1'), ('R03', 'APAPP', 'ap_finapbill', 'FS2');

-- data rules (DR3 disabled)
insert into t_perm_datarule (fid, fnumber, fname, frule, fenable, fisdetail) values
  ('DR1', 'DR001', '总公司凭证', '{"filterRow":[{"fieldName":"org.number","compareType":"67","value":["HQ"]}]}', '1', '1'),
  ('DR2', 'DR002', '华南应付单', '{"filterRow":[{"fieldName":"org.number","compareType":"67","value":["SOUTH"]}]}', '1', '1'),
  ('DR3', 'DR003', '停用规则', '{"filterRow":[{"fieldName":"billno","compareType":"59","value":["AP"]}]}', '0', '1'),
  ('DR4', 'DR004', '组织字段规则', '{"filterRow":[{"fieldName":"number","compareType":"59","value":["H"]}]}', '1', '1');
insert into t_perm_datarule_l (fid, flocaleid, fname) values
  ('DR1', 'zh_CN', '总公司凭证'), ('DR2', 'zh_CN', '华南应付单'), ('DR3', 'zh_CN', '停用规则'), ('DR4', 'zh_CN', '组织字段规则'),
  ('DR1', 'en_US', 'Head office vouchers'), ('DR2', 'en_US', 'South AP bills');
insert into t_perm_roledatarule (froleid, fappid, fentitynum, fpermitemid, fdataruleid) values
  ('R01', 'GLAPP', 'gl_voucher', '47150e89000000ac', 'DR1'),
  ('R02', 'APAPP', 'ap_finapbill', '4715a0df000000ac', 'DR2'),
  ('R03', 'APAPP', 'ap_finapbill', '47150e89000000ac', 'DR2');
insert into t_perm_roledatarule_prop (froleid, fappid, fentitynum, fpropentnum, fpropkey, fdataruleid) values
  ('R01', 'GLAPP', 'gl_voucher', 'gl_voucher', 'org', 'DR4'), ('R02', 'APAPP', 'ap_finapbill', 'ap_finapbill', 'org', 'DR4');
-- the same role rules kept in rule sets (used when enableroledatarulenewmodel is '0')
insert into t_perm_roledatarules (froleid, fdatarulesid) values ('R01', 'DRS1'), ('R02', 'DRS2');
insert into t_perm_datarules_entry (fid, fbizappid, fentitynum, fdataruleid) values
  ('DRS1', 'GLAPP', 'gl_voucher', 'DRE1'), ('DRS2', 'APAPP', 'ap_finapbill', 'DRE2');
insert into t_perm_datarule_entry (fid, fpermitemid, fdataruleid) values
  ('DRE1', '47150e89000000ac', 'DR1'), ('DRE2', '4715a0df000000ac', 'DR2');
insert into t_perm_datarule_prop (fid, fpropentnum, fpropkey, fdataruleid) values ('DRE1', 'gl_voucher', 'org', 'DR4'), ('DRE2', 'ap_finapbill', 'org', 'DR4');
-- old data-rule model (used when enableolddatarule is '1')
insert into t_perm_datapermentry (fid, fbizappid, fentitytypeid, frule) values
  ('DPE1', 'GLAPP', 'gl_voucher', '{"filterRow":[{"fieldName":"org.number","compareType":"67","value":["HQ"]}]}'),
  ('DPE2', 'APAPP', 'ap_finapbill', '{"filterRow":[{"fieldName":"org.number","compareType":"67","value":["SOUTH"]}]}');
insert into t_perm_roledataperm (froleid, fdatapermid) values ('R01', 'DPE1'), ('R02', 'DPE2');
insert into t_perm_userdataperm (fuserid, forgid, fdimtype, fisincludesuborg, fdatapermid) values (12, 100, 'BOS_ORG', '1', 'DPE1');

-- business roles
insert into t_perm_bizrole (fid, fnumber, fname) values ('BR1', 'BR001', '财务主管'), ('BR2', 'BR002', '应付主管');
insert into t_perm_bizrole_l (fid, flocaleid, fname) values
  ('BR1', 'zh_CN', '财务主管'), ('BR2', 'zh_CN', '应付主管'), ('BR1', 'en_US', 'Finance Manager'), ('BR2', 'en_US', 'AP Manager');
insert into t_perm_bizrolecomrole (fid, froleid) values ('BR1', 'R01'), ('BR1', 'R03'), ('BR2', 'R02');
insert into t_perm_bizroleorg (fid, forgid, fdimtype, fisincludesuborg) values
  ('BR1', 100, 'bos_org', '1'), ('BR1', 101, 'bos_org', '0'), ('BR2', 102, 'bos_org', '1');
insert into t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) values
  ('BR1', 'GLAPP', 'gl_account', '4715a0df000000ac'), ('BR2', 'GLAPP', 'gl_voucher', '47150e89000000ac');
insert into t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) values
  ('BR1', 'GLAPP', 'gl_voucher', '4715a0df000000ac'), ('BR2', 'APAPP', 'ap_finapbill', '4715e1f1000000ac');

-- assignments
insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime) values
  (12, 'R01', 100, 'bos_org', '1', timestamp '2024-01-01 00:00:00', timestamp '2099-12-31 23:59:59'),
  (12, 'R05', 100, 'bos_org', '0', null, null),
  (17, 'R02', 102, 'bos_org', '0', null, null),
  (13, 'R04', 100, 'bos_org', '0', null, null),
  (16, 'R03', 101, 'bos_org', '0', null, null);
insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fdimtype, fincludesub, fstarttime, fendtime) values
  (200, 'R03', 101, 'bos_org', '1', null, null),
  (201, 'R02', 102, 'bos_org', '0', timestamp '2024-01-01 00:00:00', timestamp '2099-12-31 23:59:59');
insert into t_perm_userbizrole (fuserid, fbizroleid, fstarttime, fendtime) values
  (17, 'BR1', null, null),
  (12, 'BR2', timestamp '2024-01-01 00:00:00', timestamp '2099-12-31 23:59:59');
insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (201, 'BR2');

-- direct grants (each user and organisation has one t_perm_userperm row, the other direct grants
-- of that user there share its include-sub flag): admin may open, add and delete full-function
-- users; lisi and wujiu have a few items, a disabled item, field permissions and data rules
insert into t_perm_userperm (fuserid, forgid, fdimtype, fisincludesuborg) values
  (10, 100, 'BOS_ORG', '1'), (12, 100, 'BOS_ORG', '1'), (12, 101, 'BOS_ORG', '0'), (17, 102, 'BOS_ORG', '0');
insert into t_perm_userpermdetail (fuserid, fdimid, fdimtype, fisincludesub, fbizappid, fentitytypeid, fpermitemid) values
  (10, 100, 'bos_org', '1', '0XWTKVOQW+ML', 'perm_superusercard', '47150e89000000ac'),
  (10, 100, 'bos_org', '1', '0XWTKVOQW+ML', 'perm_superusercard', '47156aff000000ac'),
  (10, 100, 'bos_org', '1', '0XWTKVOQW+ML', 'perm_superusercard', '4715e1f1000000ac'),
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '47156aff000000ac'),
  (12, 101, 'bos_org', '0', 'GLAPP', 'gl_account', '47150e89000000ac'),
  (17, 102, 'bos_org', '0', 'APAPP', 'ap_finapbill', '47150e89000000ac');
insert into t_perm_disfunperm (fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) values
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '4715a0df000000ac');
insert into t_perm_userfieldperm (fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) values
  (12, 100, 'BOS_ORG', '1', 'FPD2'), (17, 102, 'BOS_ORG', '0', 'FPD3');
insert into t_perm_userfieldscheme (fuserid, fdimid, fdimtype, fincludesub, fappid, fentnum, ffieldpermschemeid) values
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', 'FS1'),
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', 'FS3'),
  (17, 102, 'bos_org', '0', 'APAPP', 'ap_finapbill', 'FS2');
insert into t_perm_userdatarule (fuserid, fdimid, fdimtype, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid) values
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '47150e89000000ac', 'DR1'),
  (17, 102, 'bos_org', '0', 'APAPP', 'ap_finapbill', '47150e89000000ac', 'DR3');
insert into t_perm_userdatarule_prop (fuserid, fdimid, fdimtype, fisincludesub, fappid, fentitynum, fpropentnum, fpropkey, fdataruleid) values
  (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', 'gl_voucher', 'org', 'DR4');

-- operation rules: OR2 names a field the entity lacks, OR3 an unknown operation, OR4 is a public
-- rule never enabled, OR5 is stored with escaping backslashes
insert into t_perm_operationrule (fid, fnumber, fname, fbizappid, fentitytypeid, foperationkey, frule, fispreset, fispublic) values
  ('OR1', 'OPR001', '凭证审核限总公司', 'GLAPP', 'gl_voucher', 'audit', '{"filterRow":[{"fieldName":"org.name","compareType":"67","value":["总公司"]}]}', '1', '0'),
  ('OR2', 'OPR002', '应付单提交校验', 'APAPP', 'ap_finapbill', 'submit', '{"filterRow":[{"fieldName":"oldfield","compareType":"67","value":["1"]}]}', '0', '0'),
  ('OR3', 'OPR003', '凭证过账规则', 'GLAPP', 'gl_voucher', 'post', '{"filterRow":[{"fieldName":"org.name","compareType":"67","value":["总公司"]}]}', '0', '0'),
  ('OR4', 'OPR004', '保存限总公司', 'GLAPP', 'gl_voucher', 'save', '{"filterRow":[{"fieldName":"org.number","compareType":"67","value":["HQ"]}]}', '0', '1'),
  ('OR5', 'OPR005', '应付单审核限华南', 'APAPP', 'ap_finapbill', 'audit', '{\"filterRow\":[{\"fieldName\":\"org.name\",\"compareType\":\"67\",\"value\":[\"华南公司\"]}]}', '0', '0');
insert into t_perm_operationrule_l (fid, flocaleid, fname) values
  ('OR1', 'zh_CN', '凭证审核限总公司'), ('OR4', 'zh_CN', '保存限总公司'), ('OR5', 'zh_CN', '应付单审核限华南'),
  ('OR1', 'en_US', 'Voucher audit: head office only');
insert into t_perm_operationruleobj (fid, foperationruleid, fbizappid, fentitytypeid, fobjenabled) values
  ('OBJ1', 'OR1', 'GLAPP', 'gl_voucher', '1'),
  ('OBJ2', 'OR2', 'APAPP', 'ap_finapbill', '1'),
  ('OBJ3', 'OR3', 'GLAPP', 'gl_voucher', '1'),
  ('OBJ5', 'OR5', 'APAPP', 'ap_finapbill', '0');
insert into t_perm_director (foperationruleobjid, fdirectorid, forgid) values ('OBJ1', 10, 100), ('OBJ1', 10, 101), ('OBJ1', 12, 100), ('OBJ5', 17, 102);
insert into t_perm_exceptuser (foperationruleobjid, fuserid) values ('OBJ1', 17), ('OBJ1', 13);
insert into t_perm_oprexusrgrp (foperationruleobjid, fusergroupid) values ('OBJ1', 200);
insert into t_perm_oprexrole (foperationruleobjid, froleid) values ('OBJ1', 'R03');
