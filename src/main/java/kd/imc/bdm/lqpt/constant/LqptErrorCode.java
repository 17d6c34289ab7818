/*
 * Maps numeric error codes to ErrorCode objects whose messages come from LqptErrorCodeLanguage and
 * InvoiceCheckConstant. Each field is static final, so its message text is resolved once, when the
 * class is initialized, and that one ErrorCode instance is then shared by every caller. Apart from
 * 0000 for success, the codes fall into groups: 6001–6005 request and transport errors, 6010–6016
 * missing connection settings, 61xx credit quota and taxpayer risk, 62xx field-format checks, and
 * 63xx rate limiting. None of the codes defined here use the "69" prefix held in LQ_ERROR_START.
 */
package kd.imc.bdm.lqpt.constant;

import kd.bos.exception.ErrorCode;

/**
 * 错误码列表
 */
public class LqptErrorCode {


    /**
     * 成功
     */
    public final static ErrorCode SUCCESS = new ErrorCode("0000", LqptErrorCodeLanguage.SUCCESS());

    public final static ErrorCode PARAM_EMPTY = new ErrorCode("6001", LqptErrorCodeLanguage.PARAM_EMPTY());

    public final static ErrorCode SERVICE_ERROR = new ErrorCode("6002", LqptErrorCodeLanguage.SERVICE_ERROR());

    public final static ErrorCode SOCKET_TIMEOUT = new ErrorCode("6003", LqptErrorCodeLanguage.SOCKET_TIMEOUT());

    public final static ErrorCode CONNECT_TIMEOUT = new ErrorCode("6004", LqptErrorCodeLanguage.CONNECT_TIMEOUT());

    public final static ErrorCode PROTOCOL_ERROR = new ErrorCode("6005", LqptErrorCodeLanguage.PROTOCOL_ERROR());

    /**
     * Codes 6010–6016 each name one missing connection input; 6011 and 6012 carry the same message
     * because both language methods read key LqptErrorCodeLanguage_7.
     */
    public final static ErrorCode CONNECT_NSRSBH_EMPTY = new ErrorCode("6010", LqptErrorCodeLanguage.CONNECT_NSRSBH_EMPTY());

    public final static ErrorCode CONNECT_ABILITY_EMPTY = new ErrorCode("6011", LqptErrorCodeLanguage.CONNECT_ABILITY_EMPTY());

    public final static ErrorCode CONNECT_SERVICE_EMPTY = new ErrorCode("6012", LqptErrorCodeLanguage.CONNECT_SERVICE_EMPTY());

    public final static ErrorCode CONNECT_JRQY_EMPTY = new ErrorCode("6013", LqptErrorCodeLanguage.CONNECT_JRQY_EMPTY());

    public final static ErrorCode CONNECT_SYQY_EMPTY = new ErrorCode("6014", LqptErrorCodeLanguage.CONNECT_SYQY_EMPTY());

    public final static ErrorCode CONNECT_SECRET_EMPTY = new ErrorCode("6015", LqptErrorCodeLanguage.CONNECT_SECRET_EMPTY());

    public final static ErrorCode CONNECT_LQCONFIG_EMPTY = new ErrorCode("6016", LqptErrorCodeLanguage.CONNECT_LQCONFIG_EMPTY());

    /**
     * 6099 closes the 60xx range and carries the interface-processing-error message rather than a
     * specific cause.
     */
    public final static ErrorCode SEND_ERROR = new ErrorCode("6099", LqptErrorCodeLanguage.SEND_ERROR());


    public final static ErrorCode SXED_EMPTY = new ErrorCode("6100", LqptErrorCodeLanguage.SXED_EMPTY());

    public final static ErrorCode SXED_STATUS_ERROR = new ErrorCode("6101", LqptErrorCodeLanguage.SXED_STATUS_ERROR());

    public final static ErrorCode SXED_LESS = new ErrorCode("6102", LqptErrorCodeLanguage.SXED_LESS());


    /**
     * 6131 and 6132 mean local taxpayer data is missing (risk and basic information), while
     * 6133–6136 are risk outcomes.
     */
    public final static ErrorCode RISK_EMPTY = new ErrorCode("6131", LqptErrorCodeLanguage.RISK_EMPTY());

    public final static ErrorCode BASE_EMPTY = new ErrorCode("6132", LqptErrorCodeLanguage.BASE_EMPTY());

    public final static ErrorCode RISK_TAXPAYER_I = new ErrorCode("6133", LqptErrorCodeLanguage.RISK_TAXPAYER_I());

    public final static ErrorCode RISK_TAXPAYER_REDLEVEL = new ErrorCode("6134", LqptErrorCodeLanguage.RISK_TAXPAYER_REDLEVEL());

    public final static ErrorCode RISK_TAXPAYER_Y = new ErrorCode("6135", LqptErrorCodeLanguage.RISK_TAXPAYER_Y());

    public final static ErrorCode RISK_TAXPAYER_UNNORMAL = new ErrorCode("6136", LqptErrorCodeLanguage.RISK_TAXPAYER_UNNORMAL());


    /**
     * 乐企自身生成的错误码以69开头
     */
    public final static String LQ_ERROR_START = "69";

    /**
     * These four take their text from InvoiceCheckConstant; 6201 and 6203 show the same default
     * message, so only the code tells them apart.
     */
    public final static ErrorCode TYPE_ERROR = new ErrorCode("6200", InvoiceCheckConstant.invoiceTypeError());
    public final static ErrorCode NUMBER_ERROR = new ErrorCode("6201", InvoiceCheckConstant.invoiceNumberError());
    public final static ErrorCode DATE_ERROR = new ErrorCode("6202", InvoiceCheckConstant.dateError());
    public final static ErrorCode NSRSBH_ERROR = new ErrorCode("6203", InvoiceCheckConstant.nsrsbhError());


    /**
     * 6300 and 6310 are the rate-limit codes: one for an interrupted wait, one for retries used
     * up.
     */
    public final static ErrorCode RATE_LIMIT_INTERRUPTED = new ErrorCode("6300", LqptErrorCodeLanguage.RATE_LIMIT_INTERRUPTED());
    public final static ErrorCode RATE_LIMIT_EXCEEDED = new ErrorCode("6310", LqptErrorCodeLanguage.RATE_LIMIT_EXCEEDED());


}
