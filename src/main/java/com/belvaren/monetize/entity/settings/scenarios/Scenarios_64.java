/*
 * Describes a payment scenario: an ordered list of steps, each naming a payment method, plus UI
 * options for offering a channel choice. getPaymentMethods flattens the steps into method names in
 * list order, and getNextPaymentMethod uses that list to find the method that follows a given one.
 * hasSteps tells whether the steps list is present and non-empty.
 */
package com.belvaren.monetize.entity.settings.scenarios;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belvaren.monetize.core.PaymentMethod;
import com.belvaren.monetize.entity.settings.Expiring;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Scenarios_64 extends Expiring {
    @JsonProperty("scenario_case_id")
    private String scenarioCaseId;

    @JsonProperty("offer_channel_choice_ui")
    private Boolean offerChannelChoiceUi;

    @JsonProperty("ui_channel_switch_behavior")
    private String uiChannelSwitchBehavior;

    @JsonProperty("name")
    private String name;

    @JsonProperty("steps")
    private List<ScenarioStep> steps;

    public String getScenarioCaseId() {
        return scenarioCaseId;
    }

    public void setScenarioCaseId(String scenarioCaseId) {
        this.scenarioCaseId = scenarioCaseId;
    }

    public Boolean getOfferChannelChoiceUi() {
        return offerChannelChoiceUi;
    }

    public void setOfferChannelChoiceUi(Boolean offerChannelChoiceUi) {
        this.offerChannelChoiceUi = offerChannelChoiceUi;
    }

    public String getUiChannelSwitchBehavior() {
        return uiChannelSwitchBehavior;
    }

    public void setUiChannelSwitchBehavior(String uiChannelSwitchBehavior) {
        this.uiChannelSwitchBehavior = uiChannelSwitchBehavior;
    }

    /**
     * Builds a new list on each call; steps is dereferenced directly, so when the JSON had no
     * "steps" key this throws NullPointerException, and hasSteps can be checked first.
     */
    public List<String> getPaymentMethods() {
        List<String> paymentMethods = new ArrayList<>();
        for (ScenarioStep step : steps) {
            paymentMethods.add(step.getPayment_method());
        }
        return paymentMethods;
    }

    public void setPaymentMethods(List<String> paymentMethods) {

    }

    public String getNextPaymentMethod(PaymentMethod method) {
        List<String> paymentMethods = getPaymentMethods();
        // Matching uses method.toString(), so step names must equal it exactly, case included;
        // indexOf takes the first occurrence if a name repeats.
        int index = paymentMethods.indexOf(method.toString());
        String nextName=null;
        // Example: steps [A, B, C] give B for A and null for C, the last step; a name not in the
        // list gives index -1 and also null.
        if (index >= 0 && index < paymentMethods.size()-1){
            nextName = paymentMethods.get(index + 1);
        }
        return nextName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ScenarioStep> getSteps() {
        return steps;
    }

    public boolean hasSteps(){
        return steps != null && !steps.isEmpty();
    }
}
