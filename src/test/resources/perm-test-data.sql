-- Test data: users 1..17, two orgs, two groups, apps GLAPP/APAPP, roles, business roles, rules, admins.
insert into t_sec_user (fid, fnumber, ftruename, fphone, femail, fsimplepinyin, fenable, fisforbidden, fusertype) values
 (1, 'sys', '系统', '13800000001', 'xt@mail.cn', 'xt', '1', '0', '2'), (10, 'admin', '管理员', '13800000010', 'gly@mail.cn', 'gly', '1', '0', '1'),
 (11, 'zhangsan', '张三', '13800000011', 'zs@mail.cn', 'zs', '1', '0', '1'), (12, 'lisi', '李四', '13800000012', 'ls@mail.cn', 'ls', '1', '0', '1'),
 (13, 'wangwu', '王五', '13800000013', 'ww@mail.cn', 'ww', '1', '0', '1'), (14, 'zhaoliu', '赵六', '13800000014', 'zl@mail.cn', 'zl', '0', '0', '1'),
 (15, 'sunqi', '孙七', '13800000015', 'sq@mail.cn', null, '1', '1', '1'), (16, 'zhouba', '周八', '13800000016', 'zb@mail.cn', 'zb', '1', '0', '2'),
 (17, 'wujiu', '吴九', '13800000017', 'wj@mail.cn', 'wj', '1', '0', '2,1');
update t_meta_entityfield set fisdesensitize = '1' where fentitynum = 'bos_user' and fkey = 'phone';
update t_meta_entityfield set fisencrypt = '1' where fentitynum = 'bos_user' and fkey = 'email';
insert into t_org_org (fid, fnumber, fname) values (100, 'HQ', '总公司'), (101, 'EAST', '华东公司');
insert into t_sec_usergroup (fid, fnumber, fname) values (200, 'UG01', '财务组'), (201, 'UG02', '应付组');
insert into t_sec_usergroup_l (fid, flocaleid, fname) values (200, 'zh_CN', '财务组'), (201, 'zh_CN', '应付组');
insert into t_sec_usergroupstaff (fusergroupid, fuserid) values (200, 12), (200, 17), (201, 13);
insert into t_meta_bizcloud (fid, fnumber, fname) values ('FICLOUD', 'fi', '财务云');
insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid) values ('GLAPP', 'gl', '总账', 'FICLOUD'), ('APAPP', 'ap', '应付', 'FICLOUD');
insert into t_meta_entitydesign (fid, fnumber, fname, fbizappid, ftablename, fpermdimtype) values
 ('gl_voucher', 'gl_voucher', '凭证', 'GLAPP', 't_gl_voucher', 'bos_org'), ('ap_finapbill', 'ap_finapbill', '应付单', 'APAPP', 't_ap_bill', 'bos_org'),
 ('gl_report', 'gl_report', '报表', 'GLAPP', 't_gl_report', 'bos_usergroup');
insert into t_meta_entityfield (fentitynum, fkey, fcolumn, fdatatype, frefentity, fseq) values
 ('gl_voucher', 'id', 'fid', 'long', null, 0), ('gl_voucher', 'billno', 'fbillno', 'string', null, 1), ('gl_voucher', 'org', 'forgid', 'basedata', 'bos_org', 2),
 ('ap_finapbill', 'id', 'fid', 'long', null, 0), ('ap_finapbill', 'billno', 'fbillno', 'string', null, 1), ('ap_finapbill', 'org', 'forgid', 'basedata', 'bos_org', 2),
 ('gl_report', 'id', 'fid', 'long', null, 0), ('gl_report', 'name', 'fname', 'string', null, 1);
insert into t_meta_entityoperation (fentitynum, fkey, fname, fseq) values ('gl_voucher', 'save', '保存', 1), ('gl_voucher', 'audit', '审核', 2),
 ('ap_finapbill', 'save', '保存', 1), ('ap_finapbill', 'submit', '提交', 2), ('ap_finapbill', 'audit', '审核', 3), ('gl_report', 'save', '保存', 1);
insert into t_perm_bizobjapp (fbizappid, fbizobjid) values ('GLAPP', 'ap_finapbill');
insert into t_perm_permitem (fid, fnumber, fname) values ('47150e89000000ac', 'view', '查看'), ('47156aff000000ac', 'new', '新增'),
 ('4715a0df000000ac', 'modify', '修改'), ('4715e1f1000000ac', 'delete', '删除');
-- admins: AG1 super admin type 10, AG2 another type, AG3 in a disabled scheme
insert into t_perm_adminscheme (fid, fnumber, fname, fenable) values ('AS1', 'AS1', '方案', '1'), ('AS2', 'AS2', '停用方案', '0');
insert into t_perm_admingroup (fid, fnumber, fname, fadminscheme, fadmintype) values
 ('AG1', 'AG1', '超级管理员组', 'AS1', '10'), ('AG2', 'AG2', '财务管理员组', 'AS1', '20'), ('AG3', 'AG3', '旧管理员组', 'AS2', '10');
insert into t_perm_useradmingroup (fuserid, fadmingroupid) values (1, 'AG1'), (10, 'AG1'), (12, 'AG2'), (17, 'AG3');
insert into t_perm_superuser (fid, fuserid) values ('SU01', 11), ('SU02', 13), ('SU03', 15);
-- roles (R04 disabled)
insert into t_perm_role (fid, fnumber, fname, fenable, fgroupid) values ('R01', 'R001', '总账会计', '1', 'G'), ('R02', 'R002', '应付专员', '1', 'G'),
 ('R03', 'R003', '审核岗', '1', 'G'), ('R04', 'R004', '停用角色', '0', 'G');
insert into t_perm_role_l (fid, flocaleid, fname) values ('R01', 'zh_CN', '总账会计'), ('R02', 'zh_CN', '应付专员'), ('R03', 'zh_CN', '审核岗'), ('R04', 'zh_CN', '停用角色');
insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) values ('R01', 'GLAPP', 'gl_voucher', '47150e89000000ac'),
 ('R01', 'GLAPP', 'gl_voucher', '47156aff000000ac'), ('R02', 'APAPP', 'ap_finapbill', '4715a0df000000ac'), ('R03', 'GLAPP', 'gl_voucher', '47150e89000000ac'),
 ('R04', 'GLAPP', 'gl_voucher', '4715e1f1000000ac');
insert into t_perm_userrole (fuserid, froleid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime) values
 (12, 'R01', 100, 'bos_org', '1', timestamp '2024-01-01 00:00:00', timestamp '2099-12-31 00:00:00'), (13, 'R04', 100, 'bos_org', '0', null, null);
insert into t_perm_usrgrprole (fusrgrpid, froleid, fdimid, fdimtype, fincludesub) values (200, 'R03', 101, 'bos_org', '0');
-- business roles
insert into t_perm_bizrole (fid, fnumber, fname) values ('BR1', 'BR1', '财务主管'), ('BR2', 'BR2', '应付主管');
insert into t_perm_bizrole_l (fid, flocaleid, fname) values ('BR1', 'zh_CN', '财务主管'), ('BR2', 'zh_CN', '应付主管');
insert into t_perm_bizrolecomrole (fid, froleid) values ('BR1', 'R01'), ('BR2', 'R02');
insert into t_perm_bizroleorg (fid, forgid, fdimtype, fisincludesuborg) values ('BR1', 100, 'bos_org', '1'), ('BR2', 101, 'bos_org', '0');
insert into t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) values ('BR1', 'GLAPP', 'gl_voucher', '4715a0df000000ac');
insert into t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) values ('BR1', 'GLAPP', 'gl_voucher', '47156aff000000ac');
insert into t_perm_userbizrole (fuserid, fbizroleid) values (17, 'BR1');
insert into t_perm_usrgrpbizrole (fusrgrpid, fbizroleid) values (201, 'BR2');
-- direct grants: admin may use the full-function user page; lisi has a grant, a denial and grants on gl_report, whose
-- permissions the user-group dimension controls
insert into t_perm_userperm (fuserid, forgid, fdimtype, fisincludesuborg) values (10, 100, 'BOS_ORG', '1'), (12, 100, 'BOS_ORG', '1');
insert into t_perm_userpermdetail (fuserid, fdimid, fdimtype, fisincludesub, fbizappid, fentitytypeid, fpermitemid) values
 (10, 100, 'bos_org', '1', '0XWTKVOQW+ML', 'perm_superusercard', '47156aff000000ac'), (10, 100, 'bos_org', '1', '0XWTKVOQW+ML', 'perm_superusercard', '4715e1f1000000ac'),
 (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '47150e89000000ac'), (12, 200, 'bos_usergroup', '0', 'GLAPP', 'gl_report', '47150e89000000ac'),
 (12, 100, 'bos_org', '1', 'GLAPP', 'gl_report', '47150e89000000ac');
insert into t_perm_disfunperm (fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) values
 (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '47156aff000000ac');
-- field permissions (mode '10' no view, '20' no edit, '0' none)
insert into t_perm_fieldpermdetail (fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) values
 ('FPD1', 'GLAPP', 'gl_voucher', 'billno', '10'), ('FPD2', 'APAPP', 'ap_finapbill', 'billno', '20'), ('FPD3', 'GLAPP', 'gl_voucher', 'org', '0');
insert into t_perm_rolefieldperm (froleid, ffieldpermid) values ('R01', 'FPD1'), ('R02', 'FPD2');
insert into t_perm_fieldscheme (fid, fnumber, fname, fenable, ffieldfrom, fcontrolmode, fcontrolfieldtype) values
 ('FS1', 'FS1', '金额方案', '1', '1', '10', 'AmountField'), ('FS2', 'FS2', '明细方案', '1', '2', '20', null), ('FS3', 'FS3', '停用方案', '0', '1', '10', 'AmountField');
insert into t_perm_fieldscheme_l (fid, flocaleid, fname) values ('FS1', 'zh_CN', '金额方案'), ('FS2', 'zh_CN', '明细方案'), ('FS3', 'zh_CN', '停用方案');
insert into t_perm_fieldschemed (fid, ffieldname, fcontrolmode) values ('FS2', 'billno', '20');
insert into t_perm_rolefieldscheme (froleid, fappid, fentnum, ffieldpermschemeid) values ('R01', 'GLAPP', 'gl_voucher', 'FS1');
insert into t_perm_userfieldperm (fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) values (12, 100, 'BOS_ORG', '1', 'FPD2'), (12, 100, 'BOS_ORG', '1', 'FPD3');
insert into t_perm_userfieldscheme (fuserid, fdimid, fdimtype, fincludesub, fappid, fentnum, ffieldpermschemeid) values
 (17, 101, 'bos_org', '0', 'APAPP', 'ap_finapbill', 'FS2'), (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', 'FS3');
-- data rules (DR3 disabled); role rules in the new model, in rule sets (item new) and in the old model
insert into t_perm_datarule (fid, fnumber, fname, frule, fenable, fisdetail) values ('DR1', 'DR1', '总公司凭证', 'rule1', '1', '1'),
 ('DR2', 'DR2', '华东应付单', 'rule2', '1', '1'), ('DR3', 'DR3', '停用规则', 'rule3', '0', '1'), ('DR4', 'DR4', '组织字段规则', 'rule4', '1', '1');
insert into t_perm_userdatarule (fuserid, fdimid, fdimtype, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid) values
 (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', '47150e89000000ac', 'DR1'), (17, 101, 'bos_org', '0', 'APAPP', 'ap_finapbill', '47150e89000000ac', 'DR3');
insert into t_perm_userdatarule_prop (fuserid, fdimid, fdimtype, fisincludesub, fappid, fentitynum, fpropentnum, fpropkey, fdataruleid) values
 (12, 100, 'bos_org', '1', 'GLAPP', 'gl_voucher', 'gl_voucher', 'org', 'DR4');
insert into t_perm_roledatarule (froleid, fappid, fentitynum, fpermitemid, fdataruleid) values
 ('R01', 'GLAPP', 'gl_voucher', '47150e89000000ac', 'DR1'), ('R02', 'APAPP', 'ap_finapbill', '4715a0df000000ac', 'DR2');
insert into t_perm_roledatarule_prop (froleid, fappid, fentitynum, fpropentnum, fpropkey, fdataruleid) values ('R01', 'GLAPP', 'gl_voucher', 'gl_voucher', 'org', 'DR4');
insert into t_perm_roledatarules (froleid, fdatarulesid) values ('R02', 'DRS2');
insert into t_perm_datarules_entry (fid, fbizappid, fentitynum, fdataruleid) values ('DRS2', 'APAPP', 'ap_finapbill', 'DRE2');
insert into t_perm_datarule_entry (fid, fpermitemid, fdataruleid) values ('DRE2', '47156aff000000ac', 'DR2');
insert into t_perm_datapermentry (fid, fbizappid, fentitytypeid, frule) values ('DPE1', 'GLAPP', 'gl_voucher', 'old1');
insert into t_perm_roledataperm (froleid, fdatapermid) values ('R01', 'DPE1');
insert into t_perm_userdataperm (fuserid, forgid, fdimtype, fisincludesuborg, fdatapermid) values (17, 101, 'BOS_ORG', '0', 'DPE1');
-- operation rules: OR2 names a missing field, OR3 an unknown operation, OR4 is public and never enabled, OR5 is escaped
insert into t_perm_operationrule (fid, fnumber, fname, fbizappid, fentitytypeid, foperationkey, frule, fispreset, fispublic) values
 ('OR1', 'OR1', '凭证审核', 'GLAPP', 'gl_voucher', 'audit', '{"filterRow":[{"fieldName":"org.name"}]}', '1', '0'),
 ('OR2', 'OR2', '提交校验', 'APAPP', 'ap_finapbill', 'submit', '{"filterRow":[{"fieldName":"oldfield"}]}', '0', '0'),
 ('OR3', 'OR3', '过账规则', 'GLAPP', 'gl_voucher', 'post', '{"filterRow":[{"fieldName":"org"}]}', '0', '0'),
 ('OR4', 'OR4', '保存规则', 'GLAPP', 'gl_voucher', 'save', '{"filterRow":[{"fieldName":"org.number"}]}', '0', '1'),
 ('OR5', 'OR5', '应付审核', 'APAPP', 'ap_finapbill', 'audit', '{\"filterRow\":[{\"fieldName\":\"billno\"}]}', '0', '0');
insert into t_perm_operationruleobj (fid, foperationruleid, fbizappid, fentitytypeid, fobjenabled) values
 ('OBJ1', 'OR1', 'GLAPP', 'gl_voucher', '1'), ('OBJ2', 'OR2', 'APAPP', 'ap_finapbill', '1'), ('OBJ3', 'OR3', 'GLAPP', 'gl_voucher', '1'), ('OBJ5', 'OR5', 'APAPP', 'ap_finapbill', '0');
insert into t_perm_director (foperationruleobjid, fdirectorid, forgid) values ('OBJ1', 10, 100), ('OBJ1', 10, 101), ('OBJ5', 17, 101);
insert into t_perm_exceptuser (foperationruleobjid, fuserid) values ('OBJ1', 17);
insert into t_perm_oprexusrgrp (foperationruleobjid, fusergroupid) values ('OBJ1', 200);
insert into t_perm_oprexrole (foperationruleobjid, froleid) values ('OBJ1', 'R03');
