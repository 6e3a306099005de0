/*
 * Edits and persists the upload settings in a text file in the public Downloads folder, one value
 * per line: URL, user, company, then six flags stored as "1" or "0" in the order identify,
 * company, user, date, time, description. onCreate reads the lines in that order and fills the
 * fields; configGravar validates and writes them back in the same order, so both must change
 * together if the layout of the file changes. Saving a changed non-empty URL is routed through
 * pegasenha, whose dialog writes the file only after a time-derived password matches. The activity
 * closes only after a successful write.
 */
package com.dorlanix.imgSend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Configuracao extends AppCompatActivity {
    /**
     * Output stream shared by the direct save path and the dialog save path; each path opens,
     * writes, flushes and closes it before finishing.
     */
    private FileOutputStream fosExt = null;
    /**
     * Set to false in onCreate and after a wrong password; no code in this class ever sets it to
     * true.
     */
    Boolean tt = false;
    /**
     * URL as read from the first line at startup, untrimmed; configGravar compares against it to
     * decide whether the password is required. Stays null if the file could not be opened.
     */
    String murl = null;

    /**
     * Fills the form from the settings file; a missing or short file leaves the remaining widgets
     * at their layout defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracao);

        tt=false;
        // Same path is built in both save paths; all three must agree or settings will not
        // round-trip.
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/img20.txt";
        File fileExt = new File(root);

        try {
            // A missing file throws FileNotFoundException, an IOException, so the catch below
            // skips the whole read and murl remains null.
            BufferedReader br = new BufferedReader(new FileReader(fileExt));
            String mnome, mempresa, cidentifica, cempresa, cusuario, cdata, chora, cdescritivo;
            // A blank but present first line is kept as the stored URL, so clearing the field
            // later does not count as a change.
            murl = br.readLine();
            if(murl != null) {
                if (!murl.trim().equals("")) {
                    EditText url = findViewById(R.id.edtUrl);
                    url.setText(murl.trim());
                }
            } else {
                // An empty file yields null on the first read; normalising to "" lets the
                // comparison in configGravar work.
                murl="";
            }
            mnome =  br.readLine();
            if(mnome !=null) {
                if (!mnome.trim().equals("")) {
                    EditText nome = findViewById(R.id.edtUsr);
                    nome.setText(mnome.trim());
                }
            }

            mempresa = br.readLine();
            if(mempresa !=null) {
                if (!mempresa.trim().equals("")) {
                    EditText empresa = findViewById(R.id.edtEmpresa);
                    empresa.setText(mempresa.trim());
                }
            }
            // For each flag line, exactly "1" after trimming checks the box and any other text
            // unchecks it; a missing line leaves the box untouched.
            cidentifica =  br.readLine();
            if(cidentifica !=null) {
                CheckBox id = findViewById(R.id.chkIndetifica);
                if (cidentifica.trim().equals("1")) {
                    id.setChecked(true);
                } else {
                    id.setChecked(false);
                }
            }

            cempresa =  br.readLine();
            if(cempresa !=null) {
                CheckBox emp = findViewById(R.id.chkempresa);
                if (cempresa.trim().equals("1")) {
                    emp.setChecked(true);
                } else {
                    emp.setChecked(false);
                }
            }

            cusuario =  br.readLine();
            if(cusuario !=null) {
                CheckBox usu = findViewById(R.id.chkusuario);
                if (cusuario.trim().equals("1")) {
                    usu.setChecked(true);
                } else {
                    usu.setChecked(false);
                }
            }

            cdata = br.readLine();
            if(cdata !=null) {
                CheckBox dat = findViewById(R.id.chkdata);
                if (cdata.trim().equals("1")) {
                    dat.setChecked(true);
                } else {
                    dat.setChecked(false);
                }
            }

            chora  = br.readLine();
            if(chora !=null) {
                CheckBox hor = findViewById(R.id.chkhora);
                if (chora.trim().equals("1")) {
                    hor.setChecked(true);
                } else {
                    hor.setChecked(false);
                }
            }
            cdescritivo  = br.readLine();
            if(cdescritivo !=null) {
                CheckBox des = findViewById(R.id.chkdescritivo);
                if (cdescritivo.trim().equals("1")) {
                    des.setChecked(true);
                } else {
                    des.setChecked(false);
                }
            }
            br.close();
            } catch (IOException e) {
            e.printStackTrace();
            }
    }

    /**
     * Reads the form, validates that user and company are filled, then either writes the file
     * directly or, when the URL was changed to a non-empty value, defers to the password dialog.
     */
    public void configGravar(View view) {
        EditText url = findViewById(R.id.edtUrl);
        EditText nome = findViewById(R.id.edtUsr);
        EditText empresa = findViewById(R.id.edtEmpresa);
        String mUrl = url.getText().toString();
        String mNome = nome.getText().toString();
        String mEmpresa = empresa.getText().toString();

        CheckBox chkidentifica =findViewById(R.id.chkIndetifica);
        CheckBox chkempresa =findViewById(R.id.chkempresa);
        CheckBox chkusuario =findViewById(R.id.chkusuario);
        CheckBox chkdata =findViewById(R.id.chkdata);
        CheckBox chkhora =findViewById(R.id.chkhora);
        CheckBox chkdescritivo =findViewById(R.id.chkdescritivo);
        // Flags are encoded as "1" or "0" to match what onCreate tests for; an unchecked box
        // always writes "0".
        String cidentifica = "0";
        if(chkidentifica.isChecked()) {
            cidentifica = "1";
        }
        String cempresa = "0";
        if(chkempresa.isChecked()) {
            cempresa = "1";
        }
        String cusuario = "0";
        if(chkusuario.isChecked()) {
            cusuario = "1";
        }
        String cdata = "0";
        if(chkdata.isChecked()) {
            cdata = "1";
        }

        String chora = "0";
        if(chkhora.isChecked()) {
            chora = "1";
        }

        String cdescritivo = "0";
        if(chkdescritivo.isChecked()) {
            cdescritivo = "1";
        }

        // Only the first empty required field gets an error, user before company; the URL is not
        // required.
        if (mNome.isEmpty()) {
            nome.setError("Informe o Usuário!");
        } else if (mEmpresa.isEmpty()) {
            empresa.setError("Informe a Empresa!");
        } else {
            // Covers the case where onCreate never ran its read because the file was absent.
            if(murl==null){murl="";}
            // Changing the URL requires the password
            if(url.getText().length()>0 && !murl.trim().equals(mUrl.trim())) {
                // Nothing is written here; the dialog's OK handler repeats the validation and
                // writing itself.
                pegasenha();
            } else {
                try {
                    String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/img20.txt";
                    File fileExt = new File(root);
                    // The file is removed and recreated so the nine lines written below are its
                    // whole content.
                    if (fileExt.exists()) {
                        fileExt.delete();
                    }
                    fosExt = new FileOutputStream(fileExt);
                    fosExt.write(mUrl.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(mNome.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(mEmpresa.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(cidentifica.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(cempresa.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(cusuario.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(cdata.getBytes());
                    fosExt.write("\n".getBytes());
                    fosExt.write(chora.getBytes());
                    fosExt.write("\n".getBytes());
                    // The last flag has no trailing newline; readLine still returns it, so
                    // onCreate reads all nine values.
                    fosExt.write(cdescritivo.getBytes());
                    fosExt.flush();
                    fosExt.close();
                    // Closing the activity only after the write succeeds keeps the form open when
                    // the write fails.
                    finish();
                } catch (IOException e) {
                    // A failed write only prints the stack trace; the user sees no message and the
                    // activity stays open.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the expected password from the current day, month, year, hour and minute, then shows
     * a non-cancelable dialog whose OK button saves the form if the typed value matches.
     */
    public Boolean pegasenha() {
        DateFormat dfdia = new SimpleDateFormat("dd");
        DateFormat dfmes = new SimpleDateFormat("MM");
        DateFormat dfano = new SimpleDateFormat("yyyy");
        DateFormat dfhora = new SimpleDateFormat("HH");
        DateFormat dfminuto = new SimpleDateFormat("mm");
        // The password is fixed at the moment the dialog opens; time passing before OK is pressed
        // does not change what is expected.
        Date today = Calendar.getInstance().getTime();
        String dia = dfdia.format(today);
        String mes = dfmes.format(today);
        String ano = dfano.format(today);
        String hora = dfhora.format(today);
        String min = dfminuto.format(today);
        // The expected password is derived from the current date and time
        int pass =  (Integer.valueOf(dia) *  Integer.valueOf(mes) * Integer.valueOf(ano) * Integer.valueOf(hora) * Integer.valueOf(min));
        // After subtracting and dividing, the minus sign is stripped, so a negative result gives
        // the same digits as a positive one.
        String pass1 = String.valueOf((pass - 1077 ) / 3).replaceAll("-","");
        // Keeps the first three and last three digits; for example a quotient of -1234567 becomes
        // "1234567" and then "123" plus "567", giving "123567".
        String pass2 = pass1.substring(0,3);
        String pass3 =  pass1.substring(pass1.length()-3, pass1.length());
        pass1 = pass2 + pass3;

        // Never added to any layout; it only carries the expected password into the click
        // listener.
        final EditText password_input = new EditText(this);
        final EditText password_output = new EditText(this);
        String senha = pass1;
        password_output.setText(senha);
        password_input.setHint("Digite a Senha aqui:");
        // Numeric keypad with masked entry, matching the all-digit expected value.
        password_input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Without cancel, the user can leave the dialog only through the OK button.
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Digite a Senha! ");
        alertDialog.setView(password_input);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are trimmed, so stray spaces around the typed digits still match.
                String entered_password = password_input.getText().toString().trim();
                String passwordok = password_output.getText().toString().trim();
                // On a match the form is re-read at click time rather than reusing values captured
                // in configGravar.
                if (entered_password.equals(passwordok)) {
                    EditText url = (EditText) findViewById(R.id.edtUrl);
                    EditText nome = (EditText) findViewById(R.id.edtUsr);
                    EditText empresa = (EditText) findViewById(R.id.edtEmpresa);
                    String mUrl = url.getText().toString();
                    String mNome = nome.getText().toString();
                    String mEmpresa = empresa.getText().toString();
                    CheckBox chkidentifica = (CheckBox) findViewById(R.id.chkIndetifica);
                    CheckBox chkempresa = (CheckBox) findViewById(R.id.chkempresa);
                    CheckBox chkusuario = (CheckBox) findViewById(R.id.chkusuario);
                    CheckBox chkdata = (CheckBox) findViewById(R.id.chkdata);
                    CheckBox chkhora = (CheckBox) findViewById(R.id.chkhora);
                    CheckBox chkdescritivo = (CheckBox) findViewById(R.id.chkdescritivo);
                    String cidentifica = "0";
                    if (chkidentifica.isChecked()) {
                        cidentifica = "1";
                    }
                    String cempresa = "0";
                    if (chkempresa.isChecked()) {
                        cempresa = "1";
                    }
                    String cusuario = "0";
                    if (chkusuario.isChecked()) {
                        cusuario = "1";
                    }
                    String cdata = "0";
                    if (chkdata.isChecked()) {
                        cdata = "1";
                    }

                    String chora = "0";
                    if (chkhora.isChecked()) {
                        chora = "1";
                    }

                    String cdescritivo = "0";
                    if (chkdescritivo.isChecked()) {
                        cdescritivo = "1";
                    }
                    // Same validation as configGravar; if it fails the dialog has already closed,
                    // so saving needs another tap and a freshly computed password.
                    if (mNome.isEmpty()) {
                        nome.setError("Informe o Usuário!");
                    } else if (mEmpresa.isEmpty()) {
                        empresa.setError("Informe a Empresa!");
                    } else {
                        try {
                            String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/img20.txt";
                            File fileExt = new File(root);
                            if (fileExt.exists()) {
                                fileExt.delete();
                            }
                            // Writes the same nine-line format as the direct save path in
                            // configGravar.
                            fosExt = new FileOutputStream(fileExt);
                            fosExt.write(mUrl.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(mNome.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(mEmpresa.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(cidentifica.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(cempresa.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(cusuario.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(cdata.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(chora.getBytes());
                            fosExt.write("\n".getBytes());
                            fosExt.write(cdescritivo.getBytes());
                            fosExt.flush();
                            fosExt.close();
                            finish();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A wrong password only shows this message; nothing is written and the
                    // activity stays open.
                    Toast.makeText(
                            getBaseContext(),
                            "SENHA INCORRETA! Ligue (00)0000-0000!",
                            Toast.LENGTH_LONG
                    ).show();
                    tt=false;
                }
            }
        });
        // show returns without waiting for the user, so the result is decided later in the
        // listener.
        alertDialog.show();
        // Returns tt as it stands when the dialog is shown, not the outcome of the password check.
        return tt;
    }
}
