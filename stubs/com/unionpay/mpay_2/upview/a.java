/*
 * Stand-in (UnionPay SDK, billing): the input group, one field a JSON line
 * (name, label, placeholder, value, type, readonly, regexp); a mobile field gets
 * the button of the group's own request.
 */
package com.unionpay.mpay_2.upview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class a extends LinearLayout {
    private final c listener;
    private final List<EditText> inputs = new ArrayList<>();
    private JSONArray fields = new JSONArray();
    private Button codeButton;

    public a(Context context, JSONArray fields, String session, c listener) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        a(fields);
    }

    public void a(JSONArray newFields) {
        removeAllViews();
        inputs.clear();
        codeButton = null;
        fields = (newFields == null ? new JSONArray() : newFields);
        for (int i = 0; i < fields.length(); i++) {
            final JSONObject field = fields.optJSONObject(i);
            final EditText input = new EditText(getContext());
            input.setHint(field.optString("placeholder"));
            input.setText(field.optString("value"));
            input.setEnabled(!field.optBoolean("readonly"));
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    listener.a(!filled());
                }
            });
            inputs.add(input);
            addView(input);
            if (field.optString("type").equals("mobile")) {
                codeButton = new Button(getContext());
                codeButton.setText("获取验证码");
                codeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.a(check(field, input));
                    }
                });
                addView(codeButton);
            }
        }
    }

    /** Takes the focus from an input; whether there was one. */
    public boolean c() {
        View focus = findFocus();
        if (focus == null) return false;
        focus.clearFocus();
        return true;
    }

    /** Checks every input: the first error, or all values as name=value&... */
    public b b() {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < inputs.size(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field.optBoolean("readonly")) continue;
            b result = check(field, inputs.get(i));
            if (!result.a()) return result;
            if (values.length() > 0) values.append('&');
            values.append(field.optString("name")).append('=').append(result.b);
        }
        return new b(true, values.toString());
    }

    /** The code was sent. */
    public void d() {
        if (codeButton != null) {
            codeButton.setText("验证码已发送");
            codeButton.setEnabled(false);
        }
    }

    private boolean filled() {
        for (int i = 0; i < inputs.size(); i++) {
            if (!fields.optJSONObject(i).optBoolean("readonly") && inputs.get(i).getText().length() == 0) return false;
        }
        return true;
    }

    private static b check(JSONObject field, EditText input) {
        String value = input.getText().toString();
        String regexp = field.optString("regexp", ".+");
        if (!value.matches(regexp)) return new b(false, "请输入正确的" + field.optString("label"));
        return new b(true, value);
    }
}
