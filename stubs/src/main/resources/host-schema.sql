-- Stand-in for the host's own tables: users, user groups, organisations and the design metadata.

create table t_sec_user (
  fid bigint primary key,
  fnumber varchar(50),
  ftruename varchar(100),
  fphone varchar(50),
  femail varchar(100),
  fpicturefield varchar(200),
  fsimplepinyin varchar(50),
  fenable char(1) default '1',
  fisforbidden char(1) default '0',
  fusertype varchar(50) default '1'
);
create table t_sec_user_l (fid bigint, flocaleid varchar(10), ftruename varchar(100), primary key (fid, flocaleid));

create table t_sec_usergroup (fid bigint primary key, fnumber varchar(50), fname varchar(100));
create table t_sec_usergroup_l (fid bigint, flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));
create table t_sec_usergroupstaff (fusergroupid bigint, fuserid bigint, primary key (fusergroupid, fuserid));

create table t_org_org (fid bigint primary key, fnumber varchar(50), fname varchar(100));
create table t_org_org_l (fid bigint, flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));

create table t_meta_bizcloud (fid varchar(36) primary key, fnumber varchar(50), fname varchar(100));
create table t_meta_bizcloud_l (fid varchar(36), flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));

create table t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(50), fname varchar(100), fbizcloudid varchar(36));
create table t_meta_bizapp_l (fid varchar(36), flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));

create table t_meta_entitydesign (
  fid varchar(36) primary key,
  fnumber varchar(100) unique,
  fname varchar(100),
  fbizappid varchar(36),
  fistemplate char(1) default '0',
  fmodeltype varchar(50) default 'BillFormModel',
  ftype char(1) default '0',
  ftablename varchar(100),
  fpermdimtype varchar(100) default 'bos_org'
);
create table t_meta_entitydesign_l (fid varchar(36), flocaleid varchar(10), fname varchar(100), primary key (fid, flocaleid));

create table t_meta_entityfield (
  fentitynum varchar(100),
  fkey varchar(100),
  fcolumn varchar(100),
  fdatatype varchar(20),
  frefentity varchar(100),
  fisencrypt char(1) default '0',
  fisdesensitize char(1) default '0',
  fseq int,
  primary key (fentitynum, fkey)
);

create table t_meta_entityoperation (fentitynum varchar(100), fkey varchar(100), fname varchar(100), fseq int, primary key (fentitynum, fkey));

-- The host's system cloud (the permission app of the product belongs to it).
insert into t_meta_bizcloud (fid, fnumber, fname) values ('SYSCLOUD', 'bos', '系统服务云');
insert into t_meta_bizcloud_l (fid, flocaleid, fname) values ('SYSCLOUD', 'zh_CN', '系统服务云'), ('SYSCLOUD', 'en_US', 'System Service Cloud');

-- Host entities. The three design-metadata entities are not business forms.
insert into t_meta_entitydesign (fid, fnumber, fname, fbizappid, fistemplate, fmodeltype, ftablename) values
  ('bos_user', 'bos_user', '人员', null, '0', 'BaseFormModel', 't_sec_user'),
  ('bos_org', 'bos_org', '组织', null, '0', 'BaseFormModel', 't_org_org'),
  ('bos_usergroup', 'bos_usergroup', '用户组', null, '0', 'BaseFormModel', 't_sec_usergroup'),
  ('bos_entityobject', 'bos_entityobject', '业务对象', null, '1', 'EntityObjectModel', 't_meta_entitydesign'),
  ('bos_devportal_bizapp', 'bos_devportal_bizapp', '业务应用', null, '1', 'BizAppModel', 't_meta_bizapp'),
  ('bos_devportal_bizcloud', 'bos_devportal_bizcloud', '业务云', null, '1', 'BizCloudModel', 't_meta_bizcloud');

insert into t_meta_entityfield (fentitynum, fkey, fcolumn, fdatatype, frefentity, fseq) values
  ('bos_user', 'id', 'fid', 'long', null, 0),
  ('bos_user', 'number', 'fnumber', 'string', null, 1),
  ('bos_user', 'name', 'ftruename', 'string', null, 2),
  ('bos_user', 'phone', 'fphone', 'string', null, 3),
  ('bos_user', 'email', 'femail', 'string', null, 4),
  ('bos_user', 'picturefield', 'fpicturefield', 'string', null, 5),
  ('bos_user', 'simplepinyin', 'fsimplepinyin', 'string', null, 6),
  ('bos_user', 'enable', 'fenable', 'string', null, 7),
  ('bos_user', 'isforbidden', 'fisforbidden', 'string', null, 8),
  ('bos_user', 'usertype', 'fusertype', 'string', null, 9),
  ('bos_org', 'id', 'fid', 'long', null, 0),
  ('bos_org', 'number', 'fnumber', 'string', null, 1),
  ('bos_org', 'name', 'fname', 'string', null, 2),
  ('bos_usergroup', 'id', 'fid', 'long', null, 0),
  ('bos_usergroup', 'number', 'fnumber', 'string', null, 1),
  ('bos_usergroup', 'name', 'fname', 'string', null, 2),
  ('bos_entityobject', 'id', 'fid', 'string', null, 0),
  ('bos_entityobject', 'number', 'fnumber', 'string', null, 1),
  ('bos_entityobject', 'name', 'fname', 'string', null, 2),
  ('bos_entityobject', 'bizappid', 'fbizappid', 'string', null, 3),
  ('bos_devportal_bizapp', 'id', 'fid', 'string', null, 0),
  ('bos_devportal_bizapp', 'number', 'fnumber', 'string', null, 1),
  ('bos_devportal_bizapp', 'name', 'fname', 'string', null, 2),
  ('bos_devportal_bizapp', 'bizcloud', 'fbizcloudid', 'basedata', 'bos_devportal_bizcloud', 3),
  ('bos_devportal_bizcloud', 'id', 'fid', 'string', null, 0),
  ('bos_devportal_bizcloud', 'number', 'fnumber', 'string', null, 1),
  ('bos_devportal_bizcloud', 'name', 'fname', 'string', null, 2);

insert into t_meta_entityoperation (fentitynum, fkey, fname, fseq) values
  ('bos_user', 'save', '保存', 1),
  ('bos_user', 'delete', '删除', 2);
