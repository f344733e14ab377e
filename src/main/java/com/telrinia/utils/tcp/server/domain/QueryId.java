/*
 * Names the query kinds handled by the TCP server: lookups, paired add and delete operations, a
 * health check, and agent file operations.
 */
package com.telrinia.utils.tcp.server.domain;

import java.io.Serializable;

public enum QueryId implements Serializable {
  LISTINGS,
  LISTINGS_FORMAT,
  AD_REQUEST,
  TSPEC,
  TAXONOMY,
  MERCHANT,
  PROVIDER,
  INDEX,
  COUNTS,

  ADD_CAMPAIGN,
  DEL_CAMPAIGN,
  ADD_MAPPING,
  DEL_MAPPING,
  ADD_ADPOD,
  DEL_ADPOD,
  ADD_RECIPE,
  DEL_RECIPE,
  ADD_TEST,
  DEL_TEST,

  OSPEC,

  // Health check
  HC,

  CAMPAIGN_DATA_ICS,

  JOZ_QA,

  TA_AGENT_FILE_INFO,
  TA_AGENT_FILE_DOWNLOAD,
  TA_AGENT_FILE_STATUS,
  TA_AGENT_HC
}
