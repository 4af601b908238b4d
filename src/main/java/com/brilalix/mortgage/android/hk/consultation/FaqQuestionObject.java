/*
 * JSON model: a list of datas entries, each with a bankId, names in En, Sc and Tc forms, and a
 * list of questions whose titles and messages come in the same three forms.
 */
package com.brilalix.mortgage.android.hk.consultation;

import java.util.List;

/**
 * Json obj class
 */

public class FaqQuestionObject {
    
    public List<datas> datas;
    public static class datas{
        public String bankId;
        public String nameEn;
        public String nameSc;
        public String nameTc;
        public List<questions> questions;
    }

    public static class questions{
        public String catId;
        public String titleEn;
        public String titleTc;
        public String titleSc;
        public String messageEn;
        public String messageTc;
        public String messageSc;
    }

}
