package com.belvaren.monetize.entity.settings.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An operator's confirmation (AOC) SMS: the regular expression its text matches, the payment
 * method it belongs to, and the replies that confirm or cancel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template_16 {
    @JsonProperty("id")
    private Integer id;

    @JsonProperty("pay_method")
    private Integer pay_method;

    @JsonProperty("regex")
    private String regex;

    @JsonProperty("answer_ok")
    private String answer_ok;

    @JsonProperty("answer_cancel")
    private String answer_cancel;

    public Integer getId() {
        return id;
    }

    public Integer getPay_method() {
        return pay_method;
    }

    public String getRegex() {
        return regex;
    }

    public String getAnswer_ok() {
        return answer_ok;
    }

    public String getAnswer_cancel() {
        return answer_cancel;
    }
}
