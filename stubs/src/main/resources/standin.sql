-- Stand-in for the host platform's own tables (not entities of the project).
-- Ids handed out by saves and DBServiceHelper.genGlobalLongId.
create sequence if not exists standin_seq start with 1000000000000000;
-- Org tree: parent of each org (the root org 100000 has none); orgs below the root are also the
-- administrator's permitted orgs.
create table if not exists t_standin_org_structure (forgid bigint not null primary key, fparentid bigint not null default 0);
-- App parameters per app and org (SystemParamServiceHelper.loadAppParameter), e.g.
-- ('bdm', 1, 'sxeddownloadscale', '0.5').
create table if not exists t_standin_app_param (fapp varchar(50) not null, forgid bigint not null, fkey varchar(100) not null,
    fvalue varchar(2000), primary key (fapp, forgid, fkey));
-- Basedata assignments recorded by BaseDataServiceHelper.batchAssignWithDetail.
create table if not exists t_standin_bd_assign (fentity varchar(100) not null, fcreateorgid bigint, fdataid bigint not null,
    fuseorgid bigint not null);
