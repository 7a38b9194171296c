-- The tables and views the project's SQL names, with the columns the code reads or writes.
-- A *_VIEW is a plain table here.

-- ERP: organisation units (units, shops and warehouses are units)
CREATE TABLE SYS_UNIT (
  UNIT_ID DECIMAL(18) PRIMARY KEY,
  UNIT_CODE VARCHAR(40) NOT NULL UNIQUE,
  UNIT_NAME VARCHAR(100)
);

-- Interface tables: rows the other side writes in state X; the DB listener sets S and the tasks Y or N.
CREATE TABLE TALDEVO_EMPLOYEE (
  EMPL_CODE VARCHAR(40),
  FULL_NAME VARCHAR(100),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_PRODUCT (
  PROD_CLS_CODE VARCHAR(40),
  PROD_NAME VARCHAR(100),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_SLC (
  UNIT_CODE VARCHAR(40),
  SLC_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_SLO (
  UNIT_CODE VARCHAR(40),
  SLO_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_RCV_TASK_RESULT (
  UNIT_CODE VARCHAR(40),
  TASK_DOC_TYPE VARCHAR(10),
  TASK_DOC_UNIT_CODE VARCHAR(40),
  TASK_DOC_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_SPN (
  UNIT_CODE VARCHAR(40),
  SPN_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_CAV (
  UNIT_CODE VARCHAR(40),
  CAV_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_SLC_CK_RESULT (
  UNIT_CODE VARCHAR(40),
  SLC_NUM VARCHAR(40),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

CREATE TABLE TALDEVO_SRC_CK_RESULT (
  UNIT_CODE VARCHAR(40),
  SRC_NUM VARCHAR(40),
  SRC_STATE VARCHAR(1),
  STATE VARCHAR(1),
  REASON VARCHAR(400)
);

-- ==== SAP: send tasks and SAP services ====

-- ==== CRM and MTM tasks ====

-- ==== ERP services and the generate tasks for members, employees, products, bills ====

-- ==== Generate tasks for contracts, orders, price notes, returns; check results ====

-- ==== Document wedges ====

-- ==== Client screens ====

-- ==== POS payment ====

-- ==== Balance transfer planning ====
