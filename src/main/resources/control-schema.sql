CREATE TABLE IF NOT EXISTS tenant_work_gate (
  tenant_id VARCHAR(255) PRIMARY KEY,
  generation BIGINT NOT NULL,
  phase VARCHAR(16) NOT NULL,
  serving_runtime VARCHAR(1024) NOT NULL,
  operation_id UUID
);
CREATE TABLE IF NOT EXISTS tenant_work_process (
  tenant_id VARCHAR(255) NOT NULL,
  incarnation UUID NOT NULL,
  runtime_ref VARCHAR(1024) NOT NULL,
  acknowledged_generation BIGINT,
  retired BOOLEAN NOT NULL DEFAULT false,
  PRIMARY KEY (tenant_id, incarnation)
);
CREATE TABLE IF NOT EXISTS tenant_work_operation (
  tenant_id VARCHAR(255) NOT NULL,
  operation_id UUID NOT NULL,
  generation BIGINT NOT NULL,
  request_digest CHAR(64) NOT NULL,
  status VARCHAR(16) NOT NULL,
  resumed_generation BIGINT,
  completed_at TIMESTAMP WITH TIME ZONE,
  PRIMARY KEY (tenant_id, operation_id)
);
CREATE TABLE IF NOT EXISTS tenant_work_effect (
  tenant_id VARCHAR(255) NOT NULL,
  operation_id UUID NOT NULL,
  step VARCHAR(16) NOT NULL,
  runtime_ref VARCHAR(1024) NOT NULL,
  intent_digest CHAR(64) NOT NULL,
  status VARCHAR(16) NOT NULL,
  incarnation UUID NOT NULL,
  attempt_id UUID NOT NULL,
  attempts INTEGER NOT NULL DEFAULT 1,
  started_at TIMESTAMP WITH TIME ZONE NOT NULL DEFAULT now(),
  completed_at TIMESTAMP WITH TIME ZONE,
  PRIMARY KEY (tenant_id, operation_id, step)
);
CREATE TABLE IF NOT EXISTS known_tenant (
  at_name VARCHAR(255) PRIMARY KEY,
  at_active BOOLEAN NOT NULL
);
