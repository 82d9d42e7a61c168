-- Metadata of the permission module's own app, forms and entities.

insert into t_meta_bizapp (fid, fnumber, fname, fbizcloudid) values ('0XWTKVOQW+ML', 'perm', '权限管理', 'SYSCLOUD');
insert into t_meta_bizapp_l (fid, flocaleid, fname) values ('0XWTKVOQW+ML', 'zh_CN', '权限管理'), ('0XWTKVOQW+ML', 'en_US', 'Permission Management');

insert into t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmodeltype, ftablename) values
  ('perm_superusercard', 'perm_superusercard', '全功能用户', '0XWTKVOQW+ML', 'DynamicFormModel', null),
  ('perm_superuser', 'perm_superuser', '全功能用户', '0XWTKVOQW+ML', 'BillFormModel', 't_perm_superuser'),
  ('perm_bizrole', 'perm_bizrole', '业务角色', '0XWTKVOQW+ML', 'BaseFormModel', 't_perm_bizrole'),
  ('perm_permitem', 'perm_permitem', '权限项', '0XWTKVOQW+ML', 'BaseFormModel', 't_perm_permitem'),
  ('perm_role', 'perm_role', '通用角色', '0XWTKVOQW+ML', 'BaseFormModel', 't_perm_role');

insert into t_meta_entityfield (fentitynum, fkey, fcolumn, fdatatype, frefentity, fseq) values
  ('perm_superuser', 'id', 'fid', 'string', null, 0),
  ('perm_superuser', 'user', 'fuserid', 'basedata', 'bos_user', 1),
  ('perm_bizrole', 'id', 'fid', 'string', null, 0),
  ('perm_bizrole', 'number', 'fnumber', 'string', null, 1),
  ('perm_bizrole', 'name', 'fname', 'string', null, 2),
  ('perm_permitem', 'id', 'fid', 'string', null, 0),
  ('perm_permitem', 'number', 'fnumber', 'string', null, 1),
  ('perm_permitem', 'name', 'fname', 'string', null, 2),
  ('perm_role', 'id', 'fid', 'string', null, 0),
  ('perm_role', 'number', 'fnumber', 'string', null, 1),
  ('perm_role', 'name', 'fname', 'string', null, 2),
  ('perm_role', 'enable', 'fenable', 'string', null, 3);

insert into t_meta_entityoperation (fentitynum, fkey, fname, fseq) values
  ('perm_superuser', 'save', '保存', 1),
  ('perm_superuser', 'delete', '删除', 2);
