-- Entity schema of the project (H2 2.x), run by the host stand-in on first use.
-- Conventions (DESIGN.md "Data", kd.bos.entity.EntityMetadataCache): entity e = table t_e, field f = column ff,
-- id = fid; entry x = t_e_x (fentryid, fid, fseq); sub-entry y = t_e_x_y (fdetailid, fentryid, fseq).
-- Column comment: target entity of a basedata reference, or 'locale' for multilingual text.
-- Job numbers are those of shared/JOBS.md.

-- Settings (ImcConfigUtil): read by most jobs; written by 8, 10, 19
create table if not exists t_invsm_param_configuration (
  fid bigint primary key,
  fconfig_type varchar(100) default '',
  fconfig_key varchar(100) default '',
  fconfig_value varchar(4000) default ''
);

-- Org: 1, 4, 7, 8, 10, 11, 13-19, 22
create table if not exists t_bdm_org (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '',
  fepinfo bigint default 0 comment 'bdm_enterprise_baseinfo',
  fenterprisemainorg varchar(10) default '',
  fdefaultdev varchar(100) default ''
);

-- Enterprise (taxpayer): 1, 2, 4, 6, 10, 11, 13, 15-17, 19, 22
create table if not exists t_bdm_enterprise_baseinfo (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '',
  forg bigint default 0 comment 'bdm_org',
  fissuechannel varchar(10) default '',
  fenterpriserole varchar(10) default '',
  fleqiid varchar(100) default '',
  fleqisecret varchar(255) default '',
  faccessepinfo bigint default 0 comment 'bdm_enterprise_baseinfo',
  fauthtype varchar(10) default '',
  fisvoucher varchar(10) default '',
  fcreatetime timestamp,
  fmodifytime timestamp
);

-- Enterprise details: 10, 19
create table if not exists t_bdm_enterprise_info (
  fid bigint primary key,
  fepinfo bigint default 0 comment 'bdm_enterprise_baseinfo',
  fzgswskfjdm varchar(50) default ''
);

-- Invoice permission: 4, 10
create table if not exists t_bdm_invoice_permission (
  fid bigint primary key,
  fepinfo bigint default 0 comment 'bdm_enterprise_baseinfo',
  forg bigint default 0 comment 'bdm_org',
  fcancelpermissiontime timestamp
);

-- Tax device: 4
create table if not exists t_bdm_tax_equipment (
  fid bigint primary key,
  fequipmentno varchar(100) default '',
  fequipmenttype varchar(50) default ''
);

-- Bill batch (entry entryentity): 3, 14
create table if not exists t_sim_bill_batch (
  fid bigint primary key,
  fbatchno varchar(100) default '',
  fmatchbillid bigint default 0,
  foperate varchar(50) default '',
  fcreatedate timestamp
);
create table if not exists t_sim_bill_batch_entryentity (
  fentryid bigint primary key,
  fid bigint default 0,
  fseq int default 0,
  fbillid bigint default 0
);

-- Original bills and match bills (raw SQL of CacheClearPlugin): 3
create table if not exists t_sim_original_bill (
  fid bigint primary key,
  fbatchstatus varchar(10) default ''
);
create table if not exists t_sim_match_bill (
  fid bigint primary key,
  fbatchstatus varchar(10) default ''
);

-- Red-letter info (only created empty to fill a form): 5
create table if not exists t_sim_red_info (
  fid bigint primary key
);

-- Download centre record: 5
create table if not exists t_bdm_download_center (
  fid bigint primary key,
  ftaskid varchar(100) default '',
  fcount int default 0,
  fstarttime timestamp
);

-- Tax city: 6
create table if not exists t_bdm_tax_city_info (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default ''
);

-- E-invoice accounts: 2
create table if not exists t_bdm_einvoice_account (
  fid bigint primary key,
  ftaxno varchar(100) default '',
  faccount varchar(100) default '',
  fchanneltype varchar(10) default '',
  fisdefault varchar(10) default '',
  fdefaultbusiness varchar(100) default ''
);

-- Goods info (entry bdm_goods_info_item): 1, 7, 8
create table if not exists t_bdm_goods_info (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(255) default '' comment 'locale',
  forg bigint default 0 comment 'bdm_org',
  ftaxcode bigint default 0 comment 'er_taxclasscode',
  ftaxrate decimal(23,10) default 0,
  fshare varchar(10) default '',
  fctrlstrategy varchar(10) default ' ',
  fshareorgstext_tag varchar(4000) default ''
);
create table if not exists t_bdm_goods_info_bdm_goods_info_item (
  fentryid bigint primary key,
  fid bigint default 0,
  fseq int default 0,
  fsourcetype varchar(10) default '',
  fmaterial_no bigint default 0 comment 'bd_material',
  fbaseunit bigint default 0 comment 'bd_measureunits',
  fmodelnum_rate varchar(50) default ''
);

-- Material, its unit conversions, measure units: 7
create table if not exists t_bd_material (
  fid bigint primary key,
  fname varchar(255) default ''
);
create table if not exists t_bd_material_unit (
  fid bigint primary key,
  fmaterialid bigint default 0 comment 'bd_material',
  fmeasureunitid bigint default 0 comment 'bd_measureunits',
  fnumerator decimal(23,10) default 0,
  fdenominator decimal(23,10) default 0
);
create table if not exists t_bd_measureunits (
  fid bigint primary key
);

-- Merge and split rules: 8
create table if not exists t_bdm_merge_rule_strategy (
  fid bigint primary key,
  fnumber varchar(255) default '',
  fname varchar(255) default '',
  fstatus varchar(10) default '',
  fctrlstrategy varchar(10) default ' ',
  forg bigint default 0 comment 'bdm_org',
  fcreateorg bigint default 0 comment 'bdm_org',
  fuseorg bigint default 0 comment 'bdm_org'
);
create table if not exists t_bdm_inv_split_rule_strate (
  fid bigint primary key,
  fnumber varchar(255) default '',
  fname varchar(255) default '',
  fstatus varchar(10) default '',
  fctrlstrategy varchar(10) default ' ',
  forg bigint default 0 comment 'bdm_org',
  fcreateorg bigint default 0 comment 'bdm_org',
  fuseorg bigint default 0 comment 'bdm_org'
);

-- Old tax rate codes (only ids are matched): 8
create table if not exists t_bdm_taxrate_code (
  fid bigint primary key
);

-- Tax class codes (id = the code without trailing "00" pairs): 1, 8, 17, 20
create table if not exists t_er_taxclasscode (
  fid bigint primary key,
  fnumber varchar(100) default '',
  fname varchar(500) default '',
  fmasterid bigint default 0,
  flongnumber varchar(500) default '',
  fmergecode varchar(50) default '',
  flevel int default 0,
  fparent bigint default 0 comment 'er_taxclasscode',
  fparentnum varchar(50) default '',
  ftaxrate decimal(23,10) default 0,
  fsimplename varchar(255) default '',
  fvatspecialmanagement varchar(1000) default '',
  fvatspecialcontent varchar(4000) default '',
  fvatspecialnum varchar(1000) default '',
  fexcisepolicy varchar(4000) default '',
  fexcisespecialcontentnum varchar(1000) default '',
  fexcisemanagement varchar(1000) default '',
  fkey varchar(4000) default '',
  fofficecode varchar(100) default '',
  fsumitem boolean default false,
  fdescription varchar(4000) default '',
  fstatus varchar(10) default '',
  fenable varchar(10) default '',
  fsource varchar(10) default '',
  fishidden boolean default false,
  fversion varchar(50) default ''
);

-- LQPT sandbox request source (entry items): 9
create table if not exists t_bdm_lqpt_sandbox_req (
  fid bigint primary key,
  fabilityid varchar(100) default '',
  fabilityjson varchar(100000) default ''
);
create table if not exists t_bdm_lqpt_sandbox_req_items (
  fentryid bigint primary key,
  fid bigint default 0,
  fseq int default 0,
  fsub_abilityid varchar(100) default '',
  fmethodnumber varchar(100) default '',
  fmethodename varchar(255) default '',
  fmethodreq_tag varchar(1000000) default ''
);

-- LQPT sandbox test form saved by LqptSandboxPlugin (entry items, sub-entry subentryentity): 9
create table if not exists t_bdm_lqpt_sandbox (
  fid bigint primary key
);
create table if not exists t_bdm_lqpt_sandbox_items (
  fentryid bigint primary key,
  fid bigint default 0,
  fseq int default 0,
  fabilityid varchar(100) default '',
  fabilityname varchar(255) default '',
  fabilitytype varchar(100) default '',
  fcaseid varchar(100) default '',
  fcaseresult varchar(255) default '',
  fcaseresult_tag varchar(1000000) default ''
);
create table if not exists t_bdm_lqpt_sandbox_items_subentryentity (
  fdetailid bigint primary key,
  fentryid bigint default 0,
  fseq int default 0,
  fsub_abilityid varchar(100) default '',
  fmethodnumber varchar(100) default '',
  fmethodename varchar(255) default '',
  fmethodreq_tag varchar(1000000) default '',
  fmethodresult varchar(255) default '',
  fmethodresult_tag varchar(1000000) default '',
  fcache_response varchar(1000000) default ''
);

-- Credit quota, one row per taxpayer and month (sq = yyyyMM): 10, 12, 13, 15, 16, 18
create table if not exists t_bdm_lqpt_sxed (
  fid bigint primary key,
  fnsrsbh varchar(50) default '',
  forg bigint default 0 comment 'bdm_org',
  fsq varchar(10) default '',
  fztsxbz varchar(10) default '',
  fbysxed decimal(23,2) default 0,
  fkysyed decimal(23,2) default 0,
  fyxzed decimal(23,2) default 0,
  fyxzwsyed decimal(23,2) default 0,
  fsyqjq timestamp,
  fsyqjz timestamp,
  fversion bigint default 0,
  fcreate_time timestamp,
  fupdate_time timestamp
);

-- Credit quota reservations per invoice: 18, 19
create table if not exists t_bdm_lqpt_sxed_log (
  fid bigint primary key,
  fnsrsbh varchar(50) default '',
  forg bigint default 0 comment 'bdm_org',
  finvoice_no varchar(50) default '',
  finvoice_amount decimal(23,2) default 0,
  fversion bigint default 0,
  fcreate_time timestamp
);

-- Pre-assigned number ranges: 11, 19
create table if not exists t_bdm_lqpt_yfm (
  fid bigint primary key,
  fnsrsbh varchar(50) default '',
  forg bigint default 0 comment 'bdm_org',
  fyear varchar(4) default '',
  ffpqshm varchar(50) default '',
  ffpzzhm varchar(50) default '',
  flysl int default 0,
  fsysl int default 0,
  fcollecttype varchar(10) default '',
  fcreate_time timestamp,
  fupdate_time timestamp
);

-- Pooled invoice numbers, id = the number (status 0 free, 1 taken): 11, 19
create table if not exists t_bdm_lqpt_invoiceno (
  fid varchar(50) primary key,
  fnsrsbh varchar(50) default '',
  forg bigint default 0 comment 'bdm_org',
  finvoice_no varchar(50) default '',
  fstatus varchar(10) default '',
  fcollecttype varchar(10) default ''
);

-- Toll invoice number sequence per year: 19
create table if not exists t_bdm_lqpt_toll_sequence (
  fid bigint primary key,
  fyear varchar(4) default '',
  fcurrentmaxid bigint default 0
);

-- Tax class codes downloaded per taxpayer (entry zspmlist): 10, 17, 20
create table if not exists t_bdm_lqpt_spbm (
  fid bigint primary key,
  fnsrsbh varchar(50) default '',
  fcreate_time timestamp,
  fnumber varchar(50) default '',
  fname varchar(500) default '',
  ffjbm varchar(50) default '',
  ftdyslxdm varchar(50) default '',
  fcezs varchar(50) default '',
  fbzs varchar(50) default '',
  fjzjtdm varchar(50) default '',
  fsphfwfljc varchar(255) default '',
  fsm varchar(4000) default '',
  fzzssl varchar(255) default '',
  fzsl varchar(255) default '',
  fzzstsgl varchar(1000) default '',
  fzzszcyj varchar(4000) default '',
  fzzstsnrdm varchar(1000) default '',
  fxfsgl varchar(1000) default '',
  fxfszcyj varchar(4000) default '',
  fxfstsnrdm varchar(1000) default '',
  fgjz varchar(4000) default '',
  fsfhzx varchar(10) default '',
  fdytjjbm varchar(100) default '',
  fhgjcksppm varchar(1000) default '',
  fqyrq varchar(50) default '',
  ftyrq varchar(50) default ''
);
create table if not exists t_bdm_lqpt_spbm_zspmlist (
  fentryid bigint primary key,
  fid bigint default 0,
  fseq int default 0,
  fhydm varchar(50) default '',
  fdydhy varchar(255) default '',
  fhydydzspm1 varchar(50) default '',
  fhydydzsmc1 varchar(255) default '',
  fhydydzspm2 varchar(50) default '',
  fhydydzsmc2 varchar(255) default ''
);

-- Available tax rates per taxpayer: 10, 20
create table if not exists t_bdm_lqpt_sl (
  fid bigint primary key,
  fnsrsbh varchar(50) default '',
  fcreate_time timestamp,
  fupdate_time timestamp,
  fcsxz varchar(50) default '',
  fslzsl varchar(50) default '',
  fyslbz varchar(10) default '',
  fdyysl varchar(50) default '',
  fcszt varchar(10) default '',
  fyxqq varchar(50) default '',
  fyxqz varchar(50) default '',
  ftyrq varchar(50) default ''
);

-- LQPT request log: 14, 22 (every job that calls LQPT)
create table if not exists t_bdm_lqpt_log (
  fid bigint primary key,
  ftax_no varchar(50) default '',
  forg bigint default 0 comment 'bdm_org',
  fservice varchar(100) default '',
  ftraceid varchar(100) default '',
  fcreate_time timestamp,
  ferror_code varchar(20) default '',
  freq_keyword varchar(50) default '',
  ferror_msg varchar(4000) default '',
  frequest_tag varchar(1000000) default '',
  fresponse varchar(255) default '',
  fresponse_tag varchar(1000000) default '',
  fcreater bigint default 0,
  ftake_time bigint default 0
);

-- Other log tables cleared by LqptTask (only id and date): 14
create table if not exists t_bdm_api_log (
  fid bigint primary key,
  fcreatedate timestamp
);
create table if not exists t_sim_bill_process_log (
  fid bigint primary key,
  fcreatedate timestamp
);
create table if not exists t_invsm_botp_callback_log (
  fid bigint primary key,
  fcreatetime timestamp
);
create table if not exists t_sim_bill_auto_statistic (
  fid bigint primary key,
  fcreatedate timestamp
);
create table if not exists t_sim_issue_fall_statistic (
  fid bigint primary key,
  fcreatedate timestamp
);
create table if not exists t_invsm_callback_log (
  fid bigint primary key,
  fcreate_time timestamp
);
