/*
 * Robolectric tests for a configuration screen. The screen loads a nine-line text file from the
 * public Downloads directory into three text fields and six checkboxes, and writes the file back
 * on save. Each test seeds the file or leaves it absent, then launches the app's launcher activity
 * and drives its views. It then checks the field values, error messages, file content, toasts and
 * whether the activity finishes. The file path set in setUp is shared by the escreve and lido
 * helpers.
 */
package com.dorlanix.imgSend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracaoTest {
    /**
     * Order matters: these map in turn to file lines four through nine, with "1" meaning checked.
     */
    private static final int[] FLAGS = {R.id.chkIndetifica, R.id.chkempresa, R.id.chkusuario,
            R.id.chkdata, R.id.chkhora, R.id.chkdescritivo};
    private File arquivo;

    @Before
    public void setUp() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Files.write in escreve fails if the parent directory is missing, so it is created here,
        // but the file itself is not.
        downloads.mkdirs();
        arquivo = new File(downloads, "img20.txt");
    }

    /** Starts the app as a launcher does: through the manifest's MAIN/LAUNCHER intent. */
    private Activity abre() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class is taken from the launch intent, so the tests never name it. setup()
        // runs the create/start/resume lifecycle, so the file has already been read when
        // assertions start.
        Class<? extends Activity> tela = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(tela, intent).setup().get();
    }

    private static EditText campo(Activity tela, int id) {
        return tela.findViewById(id);
    }

    private static void grava(Activity tela) {
        // The save button is found by position, as the last child of the URL field's parent.
        // Reordering that layout breaks every test that saves.
        ViewGroup form = (ViewGroup) tela.findViewById(R.id.edtUrl).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    private void escreve(String conteudo) throws Exception {
        Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }

    private String lido() throws Exception {
        return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void abreComOsValoresDoArquivo() throws Exception {
        // The padding and trailing newline are expected to be tolerated: values arrive trimmed,
        // and " 1 " on line six still counts as checked, giving true,false,true,false,true,false.
        escreve("  http://servidor/img  \n joao \n  ACME \n1\n0\n 1 \n0\n1\n0\n");
        Activity tela = abre();
        assertEquals("http://servidor/img", campo(tela, R.id.edtUrl).getText().toString());
        assertEquals("joao", campo(tela, R.id.edtUsr).getText().toString());
        assertEquals("ACME", campo(tela, R.id.edtEmpresa).getText().toString());
        boolean[] esperado = {true, false, true, false, true, false};
        for (int i = 0; i < FLAGS.length; i++) {
            assertEquals(esperado[i], ((CheckBox) tela.findViewById(FLAGS[i])).isChecked());
        }
    }

    @Test
    public void semArquivoAbreVazio() throws Exception {
        // setUp never creates the file, so this checks the blank and unchecked defaults.
        Activity tela = abre();
        assertEquals("", campo(tela, R.id.edtUrl).getText().toString());
        assertEquals("", campo(tela, R.id.edtUsr).getText().toString());
        assertEquals("", campo(tela, R.id.edtEmpresa).getText().toString());
        for (int id : FLAGS) {
            assertFalse(((CheckBox) tela.findViewById(id)).isChecked());
        }
    }

    @Test
    public void gravarExigeUsuarioEEmpresa() throws Exception {
        Activity tela = abre();
        campo(tela, R.id.edtEmpresa).setText("ACME");
        // Only the user field is empty here, so its error is expected; the second attempt checks
        // the company field in the same way.
        grava(tela);
        assertEquals("Informe o Usuário!", campo(tela, R.id.edtUsr).getError().toString());

        campo(tela, R.id.edtUsr).setText("joao");
        campo(tela, R.id.edtEmpresa).setText("");
        grava(tela);
        assertEquals("Informe a Empresa!", campo(tela, R.id.edtEmpresa).getError().toString());
        // A rejected save must neither create the file nor close the screen.
        assertFalse(arquivo.exists());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void gravarComAMesmaUrlEscreveAsNoveLinhasEFecha() throws Exception {
        // The URL stays the same, so no password prompt appears and the save goes straight to
        // disk.
        escreve("http://servidor/img\njoao\nACME\n1\n0\n1\n0\n1\n0");
        Activity tela = abre();
        campo(tela, R.id.edtUsr).setText("maria");
        ((CheckBox) tela.findViewById(R.id.chkdescritivo)).setChecked(true);
        grava(tela);
        // The lines are joined with "\n" and have no trailing newline. Only the user and the last
        // flag differ from the seed.
        assertEquals("http://servidor/img\nmaria\nACME\n1\n0\n1\n0\n1\n1", lido());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void novaUrlPedeSenhaESenhaErradaNaoGrava() throws Exception {
        Activity tela = abre();
        campo(tela, R.id.edtUrl).setText("http://outro/img");
        campo(tela, R.id.edtUsr).setText("joao");
        campo(tela, R.id.edtEmpresa).setText("ACME");
        grava(tela);

        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        // The expected title includes its trailing space.
        assertEquals("Digite a Senha! ", shadowOf(dialogo).getTitle().toString());
        ((EditText) shadowOf(dialogo).getView()).setText("errada");
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handling and toast are only observable after the main looper runs its
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SENHA INCORRETA!"));
        assertFalse(arquivo.exists());
        assertFalse(tela.isFinishing());
    }
}
