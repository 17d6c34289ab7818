/*
 * Holds ability and interface codes as interface fields, which Java makes public, static and
 * final. Because they are compile-time constants, their values are copied into each class that
 * uses them, so changing one means recompiling those classes, not just this file. Six-digit
 * numeric values are ability codes; upper-case strings name individual interfaces.
 */
package kd.imc.bdm.lqpt.constant;

public interface LqptInterfaceConstant {

    // 乐企能力编码

    String ABILITY_KAIPIAO = "202007";
    /**
     * These and ABILITY_KAIPIAO above all start with "2020"; ABILITY_KAIPIAO_TLJHLHSGJ further
     * down shares that prefix.
     */
    String ABILITY_COMBINE_KAIPIAO = "202076";
    String ABILITY_OTHER_KAIPIAO = "202077";
    String ABILITY_KAIPIAO_ESTATE_LEASE = "202038";
    String ABILITY_KAIPIAO_FREIGHT = "202026";
    String ABILITY_KAIPIAO_ESTATE_SALE = "202046";
    String ABILITY_KAIPIAO_BUILD = "202044";
    String ABILITY_KAIPIAO_OIL = "202055";
    String ABILITY_KAIPIAO_EARTH = "202049";
    String ABILITY_KAIPIAO_TOBACCO = "202040";
    String ABILITY_KAIPIAO_PURCHASE = "202019";
    String ABILITY_KAIPIAO_GOLD = "202087";
    String ABILITY_KAIPIAO_DSCCS = "202052";
    String ABILITY_KAIPIAO_LKYSFPSC = "202027";
    String ABILITY_KAIPIAO_NCPXSFPSC = "202031";
    String ABILITY_VEHICLE = "202081";
    String ABILITY_KAIPIAO_TOLL = "202079";
    String ABILITY_KAIPIAO_GSJEWELRY = "202084";

    /**
     * This block's ability codes start with "2030" instead.
     */
    String ABILITY_TUISHUI_GOUXUAN = "203064";
    String ABILITY_DIKOU_GOUXUAN = "203065";
    String ABILITY_GUIJI = "203067";
    String ABILITY_RUZHANG = "203057";
    String ABILITY_CHECK = "203059";
    /**
     * LQCHECK is not a six-digit ability code but an upper-case code with an underscore suffix.
     */
    String LQCHECK = "FPCY_NEW";

    String INTERFACE_CXQDFPSCJG = "CXQDFPSCJG";
    /**
     * 纳税人基本信息查询
     */
    String INTERFACE_CXNSRJBXX = "CXNSRJBXX";
    String INTERFACE_CXQDHZQRDMX = "CXQDHZQRDMX";
    String INTERFACE_CXKYSL = "CXKYSL";
    String INTERFACE_TZSXEDYXQ = "TZSXEDYXQ";
    String INTERFACE_QDHZQRDSQ = "QDHZQRDSQ";
    /**
     * 查询授信额度
     */
    String INTERFACE_CXSXED = "CXSXED";
    String INTERFACE_XZTHSXED = "XZTHSXED";
    /**
     * 查询纳税人风险信息
     */
    String INTERFACE_CXNSRFXXX = "CXNSRFXXX";
    String INTERFACE_CXSSFLBM = "CXSSFLBM";
    String INTERFACE_CXJYSSFLBM = "CXJYSSFLBM";
    String INTERFACE_QDFPSC = "QDFPSC";
    String INTERFACE_QDFPSC_JZFW = "QDFPSC_JZFW";
    /**
     * Underscore placement varies: this value has none while the next puts QDFPSC first, so match
     * codes by exact value, never by reshaping a name.
     */
    String INTERFACE_BDCJYZL_QDFPSC = "BDCJYZLFPSC";
    String INTERFACE_BDCXS_QDFPSC = "QDFPSC_BDCXS";
    String INTERFACE_HWYSFPSC = "HWYSFPSC";
    String INTERFACE_QDFPSC_CPY = "QDFPSC_CPY";
    String INTERFACE_QDFPSC_XT = "QDFPSC_XT";
    String INTERFACE_NCPSGFPSC = "NCPSGFPSC";
    String INTERFACE_HJJYFPSC = "HJJYFPSC";
    String INTERFACE_QDFPSC_JY = "QDFPSC_JY";
    String INTERFACE_QDFPSC_DSCCS = "QDFPSC_DSCCS";
    String INTERFACE_LKYSFPSC = "LKYSFPSC";
    String INTERFACE_NCPXSFPSC = "NCPXSFPSC";
    /**
     * The value is "TXFFPSC", which differs from the letters in the constant's name; searches must
     * use the value.
     */
    String INTERFACE_TXFXSFPSC = "TXFFPSC";
    String INTERFACE_JYSSFPSC = "JYSSFPSC";
    /**
     * An ability code kept among the interface codes, next to the INTERFACE_QDFPSC_TLJHLHSGJ
     * interface that shares its suffix.
     */
    String ABILITY_KAIPIAO_TLJHLHSGJ = "202053";
    String INTERFACE_QDFPSC_TLJHLHSGJ = "QDFPSC_TLJHLHSGJ";
    String INTERFACE_QDHZQRDQR = "QDHZQRDQR";
    String INTERFACE_CXQDHZQRDLB = "CXQDHZQRDLB";


    /**
     * From here many codes drop the INTERFACE_ prefix, so that prefix cannot be used to find all
     * interface codes.
     */
    String INTERFACE_QDFPPLFM = "QDFPPLFM";

    String SCFPHZQRXX = "SCFPHZQRXX";

    String CXFPHZQRXX = "CXFPHZQRXX";

    /**
     * 查询成品油可用税收分类编码信息
     */
    String CXCPYKYSSFLBM = "CXCPYKYSSFLBM";
    String CXCPYKC = "CXCPYKC";
    String XZHTHCPYKC = "XZHTHCPYKC";
    String KQYSSSJDBCX = "KQYSSSJDBCX";
    String KQYSSSJPLCX = "KQYSSSJPLCX";
    String INTERFACE_JDCZYFPSC = "JDCZYFPSC";
    String INTERFACE_JDCXSTYFPSC = "JDCXSTYFPSC";
    /**
     * The value starts with "CX", not the "CZ" of the name.
     */
    String INTERFACE_CZJDCHGZXX = "CXJDCHGZXX";
    String INTERFACE_JDCHGZSDJS = "JDCHGZSDJS";

    String INTERFACE_KCPZQDXGFPSJXXCX = "KCPZQDXGFPSJXXCX";

    String INTERFACE_CXJYSSJYQYZG = "CXJYSSJYQYZG";

    String INTERFACE_CXGFSFWSDDQQY = "CXGFSFWSDDQQY";


    /**
     * 批量申请下载发票
     */
    String INVOICE_DOWNLOAD = "PLFPXZSQ";
    /**
     * 批量申请下载发票结果反馈
     */
    String INVOICE_FEEDBACK = "PLFPXZSQFK";
    /**
     * 批量增量下载发票信息
     */
    String INVOICE_INCREMENT_QUERY = "CXZLXZFPXX";
    /**
     * 发票状态及风险信息查询
     */
    String INVOICE_RISK_QUERY = "FPTSTXXXCX";
    String INVOICE_STATUS_QUERY = "FPZTXXCX";

    /**
     * Same base code as INVOICE_STATUS_QUERY with a "_SIM" suffix, so a prefix match on "FPZTXXCX"
     * hits both.
     */
    String INVOICE_STATUS_QUERY_SIM = "FPZTXXCX_SIM";

    /**
     * 申请下载发票XML文件
     */
    String INVOICE_XML_DOWNLOAD = "FPWJSQXZ";
    /**
     * 申请下载发票XML文件结果反馈
     */
    String INVOICE_XML_FEEDBACK = "FPWJSQJGFK";

    String EXPORT_DOMESTIC_QUERY = "PLCKZNXFPXXCX";
    String EXPORT_DOMESTIC_CUSTOM_QUERY = "PLCKZNXHGJKSXXCX";

    /**
     * 批量申请下载增值税代扣代缴完税凭证
     */
    String VAT_WITHHOLD_DOWNLOAD = "PLZZSDKDJWSPZXZSQ";

    /**
     * 批量申请下载增值税代扣代缴完税凭证结果反馈
     */
    String VAT_WITHHOLD_FEEDBACK = "PLZZSDKDJWSPZXZSQFK";

    /**
     * Download codes pair with feedback codes formed by appending "FK": "PLZZSDKDJWSPZXZSQ"
     * becomes "PLZZSDKDJWSPZXZSQFK", and the incremental query codes start with "CXZLXZ";
     * INVOICE_XML_DOWNLOAD and its feedback do not follow the FK rule.
     */
    String VAT_WITHHOLD_QUERY = "CXZLXZZZSDKDJWSPZXX";

    /**
     * 批量申请下载消费税代扣代缴完税凭证
     */
    String EXCISE_WITHHOLD_DOWNLOAD = "PLXFSDKDJWSPZXZSQ";

    /**
     * 批量申请下载消费税代扣代缴完税凭证结果反馈
     */
    String EXCISE_WITHHOLD_FEEDBACK = "PLXFSDKDJWSPZXZSQFK";

    String EXCISE_WITHHOLD_QUERY = "CXZLXZXFSDKDJWSPZXX";

    /**
     * Same download, "FK" feedback and "CXZLXZ" query pattern for the customs group.
     */
    String CUSTOM_DOWNLOAD = "PLHGJKSXZSQ";

    String CUSTOM_FEEDBACK = "PLHGJKSXZSQFK";

    String CUSTOM_INCREMENT_QUERY = "CXZLXZHGJKSXX";


    String TAX_PERIOD_STATUS = "HQDQSKSSQYDQSKSSQTJZT";
    /**
     * 对发票用途确认信息进行采集提交
     */
    String DEDUCT_INVOICE = "PLFPDKGX";
    /**
     * 查询对发票用途确认信息进行采集处理结果
     */
    String DEDUCT_INVOICE_QUERY = "CXFPDKGXCLJG";
    /**
     * 批量对海关缴款信息进行采集提交
     */
    String DEDUCT_CUSTOM = "PLHGJKSDKGX";
    /**
     * 查询对海关缴款信息进行采集处理结果
     */
    String DEDUCT_CUSTOM_QUERY = "CXHGJKSDKGXCLJG";
    /**
     * 申请查询在线支持库内的当前所属期的发票用途统计-抵扣、退税勾选
     */
    String APPLY_DEDUCT_STATISTICS = "SQCXDKTJ";
    /**
     * 查询申请查询统计的处理结果信息--抵扣、退税勾选报表
     */
    String QUERY_DEDUCT_STATISTICS = "CXTJCLJG";
    /**
     * 申请查询在线支持库内的当前所属期的发票用途统计-申报抵扣
     */
    String APPLY_CONFIRM_STATISTICS = "SQQRDKTJ";
    /**
     * 查询申请查询统计的处理结果信息--申报抵扣统计
     */
    String QUERY_CONFIRM_STATISTICS = "CXQRTJCLJG";
    /**
     * 获取当期所属期发票用途确认信息采集处理结果
     */
    String TAX_PERIOD_DEDUCT_RESULT = "HQDQSKSSQFPDKGXCLJG";
    /**
     * 获取当期所属期海关缴款信息采集处理结果
     */
    String TAX_PERIOD_CUSTOM_RESULT = "HQDQSKSSQHGJKSDKGXCLJG";
    /**
     * 税款所属期申请变更
     */
    String TAX_PERIOD_CHANGE = "SQSKSSQBG";
    /**
     * 初始化下载未勾选数据
     */
    String UNDEDUCT_INIT_DOWN = "WGXSJCSHQDXZSQDKGX";
    /**
     * 初始化下载未勾选数据结果反馈
     */
    String UNDEDUCT_INIT_FEEDBACK = "WGXSJCSHQDXZSQFKDKGX";
    /**
     * Upload codes pair with result codes that start with "CX" and end with "CLJG", but the middle
     * follows no single rule: "PLFPDKGX" gives "CXFPDKGXCLJG" by dropping "PL", this one drops
     * "PLSC", and AGRIC_INVOICE_QUERY keeps "PLSC", so each pair must be looked up, not computed.
     */
    String DEDUCT_DKDJ = "PLSCZZSDKDJWSPZDKGX";
    /**
     * 查询增值税代扣代缴完税凭证用途确认信息采集处理结果
     */
    String DEDUCT_DKDJ_QUERY = "CXZZSDKDJWSPZDKGXCLJG";
    /**
     * 获取当期所属期增值税代扣代缴完税凭证用途确认信息采集处理结果
     */
    String TAX_PERIOD_DKDJ_DEDUCT_RESULT = "HQDQSKSSQDKDJWSPZDKGXCLJG";
    /**
     * 农产品税务分类编码及信息查询
     */
    String QUERY_AGRIC_GOODSCODE = "CXFPNCPSPBMLB";
    String AGRIC_INVOICE_UPLOAD = "PLSCDCLNCPFPQRQD";
    /**
     * 查询批量上传农产品发票用途确认数据凭证清单处理结果
     */
    String AGRIC_INVOICE_QUERY = "CXPLSCDCLNCPFPQRQDCLJG";
    /**
     * Here the pair is "PLSCRZFP" and "CXFPRZCLJG", with the letters reordered as well.
     */
    String RECORDED_INVOICE = "PLSCRZFP";
    /**
     * 查询入账发票处理结果
     */
    String RECORDED_INVOICE_RESULT = "CXFPRZCLJG";
    String DRAW_BACK_INVOICE_UPLOAD = "PLFPTSGXQR";
    /**
     * 查询退税信息处理结果
     */
    String DRAW_BACK_INVOICE_RESULT = "CXFPTSGXQRCLJG";
    /**
     * This pair follows the drop-"PL" rule: "PLHGJKSTSGXQR" gives "CXHGJKSTSGXQRCLJG".
     */
    String DRAW_BACK_CUSTOMS_UPLOAD = "PLHGJKSTSGXQR";
    /**
     * 查询退税信息处理结果
     */
    String DRAW_BACK_CUSTOMS_RESULT = "CXHGJKSTSGXQRCLJG";


}
