/*
 * Request body for a recharge order. PAGE and PAGE_SIZE are fixed at 1, and ORDER_INFO carries
 * merchant, commodity type, user, confirm type, meal period and a list of detail lines.
 */
package com.telvevex.supercanteen.entity;

import java.io.Serializable;
import java.util.List;

public class RechargeMoneyRequestEntity extends BaseEntity{

    private static final long serialVersionUID = -4840205846501693304L;

    public static class ORDERINFOEntity implements Serializable {
        public static class MERCHANTEntity implements Serializable {
            /**
             * Private with no accessor, so every request sends merchant ID 0.
             */
            private int MERCHANT_ID = 0;
        }
        
        public static class USEREntity implements Serializable {
            public String USER_ID;
        }
        
        public static class COMMODITYTYPEEntity implements Serializable {
            /**
             * Private and preset, so the commodity type ID cannot be changed by callers.
             */
            private String TYPE_ID = "recharge_type_id";
        }
        
        public static class DETAILLISTEntity implements Serializable {
            public static class COMMODITYEntity implements Serializable {
                public String COMMODITY_ID;
                public int COMMENT_COUNT;
            }
            /**
             * Each detail line defaults to a count of 1.
             */
            public int COUNT = 1;
            public COMMODITYEntity COMMODITY;
            public double PRICE;
        }
        /**
         * MERCHANT, COMMODITY_TYPE, USER and DETAIL_LIST start as null and must be assigned by the
         * caller.
         */
        public MERCHANTEntity MERCHANT;
        public COMMODITYTYPEEntity COMMODITY_TYPE;
        public int CONFIRM_TYPE = 0;
        public USEREntity USER;
        public String PERIOD = "BREAKFIRST";
        public List<DETAILLISTEntity> DETAIL_LIST;
    }
    
    private int PAGE_SIZE = 1;
    private int PAGE = 1;
    public ORDERINFOEntity ORDER_INFO;
}
