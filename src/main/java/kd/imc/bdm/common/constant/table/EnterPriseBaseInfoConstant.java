package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 企业基础信息 bdm_enterprise_baseinfo
 */
public class EnterPriseBaseInfoConstant {

    /**
     * 乐企开票通道（issuechannel）：1 乐企联用/他用，2 乐企直连
     */
    public static final List<String> LQPT_CHANNEL_DIRECT = Collections.unmodifiableList(Arrays.asList("1", "2"));

}
