package com.valvovex.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.StubServer;

/**
 * The start (README "Start"; surefire does not run it by default): the stub server, then the app
 * as Android starts it, its screen's texts printed and drawn to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends JobTest
{
	/** The stub's web part on the app's activation_port when it is free. */
	@BeforeClass
	public static void StartStubOnActivationPort() throws IOException
	{
		try
		{
			Stub = new StubServer(0, 3080);
		}
		catch (IOException ex)
		{
			Stub = new StubServer(0, 0);
		}
		System.out.println("Stub server on 127.0.0.1: base port " + Stub.GetBasePort() + ", web port " + Stub.GetWebPort());
	}

	@Test
	public void LaunchTheApp() throws IOException
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LinkPlusActivity.class);
		LinkPlusActivity main = Robolectric.buildActivity(LinkPlusActivity.class, launcher).setup().get();
		RunStartedServices();
		Idle();
		View screen = main.getWindow().getDecorView();
		System.out.println("On screen: " + Texts(screen));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog: " + Texts(dialog.getWindow().getDecorView()));
		}
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
