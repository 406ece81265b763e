package com.weldera.chibiradio.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.weldera.chibiradio.data.ApkVerdict
import com.weldera.chibiradio.data.AppUpdate
import com.weldera.chibiradio.data.Hash
import com.weldera.chibiradio.data.UpdState
import java.io.File

/**
 * Downloads directory, install permission, APK verification and installer launch
 * for updating the app itself.
 */
object SelfUpdate {

    /** Whether self-update is enabled. */
    const val ENABLED = true

    // GET_SIGNATURES is deprecated from API 28 (signingInfo replaced it).
    @Suppress("DEPRECATION")
    private val FLAGS = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
    else PackageManager.GET_SIGNATURES

    /**
     * Inside cacheDir, so the system may clear pending downloads.
     */
    fun downloadDir(ctx: Context): File = File(ctx.cacheDir, "updates")

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Opens the per-app "Install unknown apps" screen. */
    fun openPermissionScreen(ctx: Context): Boolean = runCatching {
        // NEW_TASK lets a non-Activity context start this; a missing settings screen makes the
        // call return false.
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.isSuccess

    @Suppress("DEPRECATION")
    private fun certs(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val sigs: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
                info.signingInfo!!.let {
                    // With several signers, the current signer set is used; with one, the whole
                    // certificate history, which includes rotated-out keys.
                    if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory
                }
            } else {
                info.signatures
            }
        // Certificates become SHA-256 hashes of their encoded bytes; missing signatures give an
        // empty set.
        return sigs?.map { Hash.sha256(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    /**
     * Checks a downloaded APK against the expected update and the installed app's
     * signing certificates; the file is deleted unless the result is INSTALLING.
     */
    fun verify(ctx: Context, file: File, upd: AppUpdate): UpdState {
        val pm = ctx.packageManager
        // If the installed package info cannot be read, the installed set is empty.
        val installed = runCatching { pm.getPackageInfo(ctx.packageName, FLAGS) }.getOrNull()
        val installedCerts = certs(installed)

        val archive = runCatching {
            pm.getPackageArchiveInfo(file.path, FLAGS)
        }.getOrNull()
        // An unreadable archive gets -1, and its null package name already fails the package
        // check, so versionOk is false.
        val archiveVc = if (archive == null) -1L
        else if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()

        val versionOk = archive?.packageName == ctx.packageName && archiveVc == upd.versionCode.toLong()
        val state = ApkVerdict.of(file, upd.sha256, versionOk, installedCerts, certs(archive))
        if (state != UpdState.INSTALLING) file.delete() // discard rejected downloads; a verified one awaits install
        return state
    }

    /** Hands the file to the system installer. Returns false if it could not be started. */
    fun launchInstaller(ctx: Context, file: File): Boolean = runCatching {
        // The installer cannot read this app's cache directory, so the file is exposed through a
        // content URI with a read grant.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.updates", file)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }.isSuccess
}
