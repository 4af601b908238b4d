/*
 * Names for hit tags and sub-tags, grouped as nested enums. In every group except main, the first
 * constant repeats the group's name and another ends in _section. Enums nested in an interface are
 * implicitly public and static, so HitRateManager, which implements this interface, can name them
 * without qualification.
 */
package com.brilalix.mortgage.android.hk.hitrate;

public interface HitRateType {

    enum main {
        main_page
    };

    enum settings_tnc {
        settings_tnc,
        settings_section,
        general_tnc,
        data_policy,
        privacy_policy
    };

    enum ask_the_expert {
        ask_the_expert,
        ask_the_expert_section,
        enquiry_submit,
        faq
    };

    enum price_new {
        price_new,
        price_new_section,
        news_page,
        price_trend_page,
        valuation_price_trend,
        average_price_per_square_saleable,
        average_price_per_square_gross_floor,
        /**
         * name() returns the spelling exactly, so this constant yields "Total" with a capital T.
         */
        Total
    };

    enum calendar {
        calendar,
        calendar_section,
        grid_view,
        list_view,
        event_detail,
        add_event,
        delete_event,
        edit_event
    };

    enum branch_list {
        branch_list,
        branch_list_section,
        search,
        nearby
    };

    enum mortgage_plan_info {
        mortgage_plan_info,
        mortgage_plan_info_section,
        mortgage_plan_info_page,
        mortgage_plan_info_detail,
        mortgage_plan_info_detail_share,
        mortgage_plan_info_detail_apply
    };

    enum apply_now {
        apply_now,
        apply_now_section,
        appointment_submit,
        mortgage_eAssessment,
        submit_mortgage_eAssessment,
        call_phone,
        save_photo
    };

    enum mortgage_budget_planner {
        mortgage_budget_planner,
        mortgage_budget_planner_section,
        calculate_maximum_loan,
        finish_calculate_maximum_loan,
        calculate_instalment_amount,
        finish_calculate_instalment_amount
    };

    enum instant_valuation {
        instant_valuation,
        instant_valuation_section,
        /**
         * valuation and submit_add_note also appear in property_note, but as constants of a
         * different type, so they are never equal to these.
         */
        valuation,
        submit_add_note
    };

    enum property_note {
        property_note,
        property_note_section,
        submit_add_note,
        add,
        last_ten_note,
        delete,
        edit,
        share,
        valuation
    };
}
