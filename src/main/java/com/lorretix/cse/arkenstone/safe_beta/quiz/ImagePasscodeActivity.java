/*
 * Shows sixteen image buttons in random order and builds a hidden passcode from the letters tied
 * to the tapped images, while the visible field shows one placeholder character per tap. onCreate
 * maps each image to a letter before shuffling, so a letter follows its image rather than its grid
 * position. onClickImageCode and onDelete keep the builder and the field the same length.
 */
package com.lorretix.cse.arkenstone.safe_beta.quiz;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.lorretix.cse.arkenstone.safe_v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ImagePasscodeActivity extends AppCompatActivity {

    /**
     * Index i of imageIds pairs with index i of letters only until setupImageButtons shuffles this
     * list in place.
     */
    ArrayList<Integer> imageIds = new ArrayList<>(Arrays.asList(
            R.drawable.code1, R.drawable.code2, R.drawable.code3, R.drawable.code4,
            R.drawable.code5, R.drawable.code6, R.drawable.code7, R.drawable.code8,
            R.drawable.code9, R.drawable.code10, R.drawable.code11, R.drawable.code12,
            R.drawable.code13, R.drawable.code14, R.drawable.code15, R.drawable.code16));
    ArrayList<Character> letters = new ArrayList<>(Arrays.asList(
            'a', 'b', 'c', 'd',
            'e', 'f', 'g', 'h',
            'i', 'j', 'k', 'l',
            'm', 'n', 'o', 'p'));
    HashMap<Integer, Character> charByTag;
    StringBuilder passcodeBuilder;
    ImageButton[] passcodeButtons;
    EditText passcodeField;

    private void setupImageButtons() {
        Collections.shuffle(imageIds);
        passcodeButtons = new ImageButton[16];
        // Buttons are found by the ids bt_pass0 to bt_pass15, looked up by name. Each button's tag
        // is its drawable id, which is the key onClickImageCode uses to find the letter.
        for (int index = 0; index < 16; index++) {
            String resIdString = "bt_pass" + String.valueOf(index);
            int resID = getResources().getIdentifier(resIdString, "id", getPackageName());
            passcodeButtons[index] = findViewById(resID);
            passcodeButtons[index].setImageResource(imageIds.get(index));
            passcodeButtons[index].setTag(imageIds.get(index));
        }
    }

    private void mapImagesToChars() {
        for (int index = 0; index < 16; index++) {
            charByTag.put(imageIds.get(index), letters.get(index));
        }
    }

    public void onClickImageCode(View view) {
        final Integer tag = (Integer) view.getTag();
        passcodeBuilder.append(charByTag.get(tag));
        // Each tap adds one letter to the builder and one placeholder to the field, keeping both
        // lengths equal so onDelete can trim one character from each.
        passcodeField.append("0");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_passcode);
        passcodeField = findViewById(R.id.et_passcode);
        charByTag = new HashMap<>();
        passcodeBuilder = new StringBuilder("");
        // mapImagesToChars must run before setupImageButtons. Mapping first pairs code1 with 'a',
        // code2 with 'b' and so on, and the later shuffle only moves images across buttons; if
        // button 0 then shows code7, tapping it appends 'g'. Reversing the two calls would tie
        // letters to grid positions instead of images.
        mapImagesToChars();
        setupImageButtons();
    }

    public void onSubmit(View view) {
    }

    public void onDelete(View view) {
        int currentLength = passcodeBuilder.length();
        if (currentLength > 0) {
            passcodeBuilder.deleteCharAt(currentLength - 1);
            String text = passcodeField.getText().toString();
            passcodeField.setText(text.substring(0, text.length() - 1));
        }
    }
}
