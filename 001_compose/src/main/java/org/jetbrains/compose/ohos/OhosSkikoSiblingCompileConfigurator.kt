/*
 * Decides which Skiko klibs each OHOS Kotlin/Native target compiles and links against, based on
 * the renderer backend, optional publish metadata and several project properties.
 * configureOhosSkikoSiblingCompileLink is the entry point. It takes the fusion overlay path first;
 * otherwise it applies the skia api-to-full collapse and then either installs a native cache guard
 * for mode both or, only when a property opts in, wires a metadata-only sibling klib. Repeated
 * calls stay idempotent through marker keys in the project's extra properties, which are checked
 * before each configureEach hook or repository is added. The sibling path writes a local Maven
 * repository under the build directory, registers it, and substitutes the sibling module with the
 * generated copy.
 */
package org.jetbrains.compose.ohos

import java.io.File

import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.jetbrains.compose.OhosRenderBackendMetadata
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget

/**
 * A missing property becomes an empty string. Any trimmed, lowercased value other than false or 0
 * keeps auto-wiring on. For example, "FALSE " disables it, while "no" or an absent property leaves
 * it enabled.
 */
internal fun Project.isOhosSiblingCompileLinkAutoWireEnabled(): Boolean {
    val raw = (findProperty("compose.ohos.autoSiblingCompileLink")?.toString() ?: "")
        .trim()
        .lowercase()
    return raw != "false" && raw != "0"
}

/**
 * The result is used as the generated klib's Maven artifact id, the local repository's content
 * filter and the substitution target. All three must therefore come from this one function.
 */
internal fun siblingIrOnlyArtifactId(siblingArtifactId: String): String =
    "$siblingArtifactId-composeironly"

/**
 * Resolves whether classpath swap overlay mode is active.
 *
 * Overlay only implements the **fusion** classpath swap; for fusion it is on unless the
 * property is explicitly `false` or `0`.
 */
internal fun resolveOhosSkikoOverlayEnabled(
    rendererBackend: String,
    skikoOverlayProperty: String?,
): Boolean {
    // Backends other than fusion-renderer never get the overlay, whatever the property says.
    if (rendererBackend != "fusion-renderer") return false
    // A null or blank property becomes null, which fails both comparisons and so means enabled.
    // For example, null gives true and " 0 " gives false.
    val normalized = skikoOverlayProperty?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    return normalized != "false" && normalized != "0"
}

/**
 * Only true or 1 count here, so null or empty means not explicitly true. The caller uses this to
 * spot overlay requests that a non-fusion backend cannot honour.
 */
internal fun isOhosSkikoOverlayPropertyExplicitlyTrue(skikoOverlayProperty: String?): Boolean {
    val normalized = skikoOverlayProperty?.trim()?.lowercase()
    return normalized == "true" || normalized == "1"
}

/**
 * Wraps the pure resolver with the project property lookup and a warning.
 */
internal fun Project.isOhosSkikoOverlayEnabled(rendererBackend: String): Boolean {
    val property = findProperty("compose.ohos.skikoOverlay")?.toString()
    val enabled = resolveOhosSkikoOverlayEnabled(rendererBackend, property)
    // The warning fires only for an explicit opt-out under fusion-renderer. Non-fusion backends
    // are disabled silently.
    if (!enabled && rendererBackend == "fusion-renderer") {
        val normalized = property?.trim()?.lowercase()
        if (normalized == "false" || normalized == "0") {
            logger.warn(
                "ComposePlugin: skikoOverlay=false with rendererBackend=fusion-renderer uses legacy wipe path; " +
                    "IR/cache issues may occur with overlay-era Skiko artifacts.",
            )
        }
    }
    return enabled
}

internal fun Project.configureOhosSkikoSiblingCompileLink(
    kmp: KotlinMultiplatformExtension,
    rendererBackend: String,
    skikoVersion: String,
    metadata: OhosRenderBackendMetadata?,
) {
    // Overlay takes precedence over classic sibling/collapse/both-cache (see resolveOhosSkikoOverlayEnabled).
    val skikoOverlayProperty = findProperty("compose.ohos.skikoOverlay")?.toString()
    // The overlay branch returns early, so the collapse, cache guard and sibling wiring below
    // never run while it is active.
    if (isOhosSkikoOverlayEnabled(rendererBackend)) {
        configureOhosSkikoOverlayClasspath(kmp, rendererBackend, skikoVersion, metadata)
        return
    }
    // This only logs; the classic path below continues unchanged.
    if (isOhosSkikoOverlayPropertyExplicitlyTrue(skikoOverlayProperty) &&
        rendererBackend != "fusion-renderer"
    ) {
        logger.lifecycle(
            "ComposePlugin: skikoOverlay=true ignored for rendererBackend=$rendererBackend " +
                "(overlay is fusion-only; using classic single-backend sibling path)",
        )
    }
    // Runs before any metadata or property check, so the skia collapse applies even when every
    // later step returns early.
    if (rendererBackend == "skia") {
        // Collapse api artifacts to full skiko so only one unique_name exists (skia only).
        configureOhosSkiaCollapseApiToFull(skikoVersion)
    }
    val experimentalMetadataOnlyLink = isOhosExperimentalSiblingIrOnlyLinkEnabled()
    // mode=both keeps the single-backend classpath (wipe; see shouldWipeOppositeSkikoArtifact) and
    // guards the OHOS native cache; metadata-only dual-link is experimental and opt-in.
    if (!experimentalMetadataOnlyLink) {
        // With null metadata, or metadata that needs no sibling klib, this block does nothing and
        // the function returns. Only the skia collapse has then taken effect.
        if (metadata != null && metadata.needsSiblingKlib()) {
            configureOhosBothModeNativeCacheGuard()
        }
        if (metadata != null && metadata.needsSiblingKlib()) {
            logger.lifecycle(
                "ComposePlugin: mode=both — keeping single-backend classpath (wipe) and OHOS native cacheKind=none guard; " +
                    "experimental metadata-only dual-link is off (compose.ohos.experimentalSiblingIrOnlyLink=true to opt in)",
            )
        }
        // Because this return comes first, the auto-wire property is only consulted on the
        // experimental path.
        return
    }
    if (!isOhosSiblingCompileLinkAutoWireEnabled()) {
        logger.lifecycle(
            "ComposePlugin: Skiko sibling compile/link auto-wire disabled " +
                "(compose.ohos.autoSiblingCompileLink=false)",
        )
        return
    }
    if (metadata != null && metadata.needsSiblingKlib()) {
        // Experimental: link the primary Skiko klib plus a metadata-only copy of the sibling,
        // served from a local repository and swapped in by dependency substitution.
        val targetNames = listOf("ohosArm64", "ohosX64")
        for (targetName in targetNames) {
            // Targets that are not declared or are not Kotlin/Native are skipped. So are targets
            // with no arch token or no sibling artifact for this backend.
            val target = kmp.targets.findByName(targetName) as? KotlinNativeTarget ?: continue
            val archToken = ohosArchTokenForTarget(targetName) ?: continue
            val siblingArtifactId = siblingSkikoArtifactId(rendererBackend, archToken) ?: continue
            // primarySkikoArtifactId throws for any backend other than fusion-renderer or skia, so
            // such a backend with a sibling fails the build here.
            val primaryArtifactId = primarySkikoArtifactId(rendererBackend, archToken)
            val irOnlyArtifactId = siblingIrOnlyArtifactId(siblingArtifactId)
            val fullSiblingKlib = resolveOhosSkikoSiblingKlib(
                rendererBackend = rendererBackend,
                archToken = archToken,
                skikoVersion = skikoVersion,
            )
            // The klib, pom and module files are written before the repository is registered and
            // the substitution installed. That way they exist by the time resolution reaches them.
            val irOnlyKlib = materializeOhosSkikoSiblingIrOnlyRepo(
                publishedArtifactId = irOnlyArtifactId,
                skikoVersion = skikoVersion,
                fullSiblingKlib = fullSiblingKlib,
                nativeTargetAttribute = nativeTargetAttributeForSiblingArtifact(siblingArtifactId),
            )
            ensureOhosSiblingIrOnlyRepository(irOnlyArtifactId)
            // The substitution redirects every request for the full sibling module in OHOS
            // configurations to the generated copy, including transitive requests.
            installSiblingIrOnlySubstitution(siblingArtifactId, irOnlyArtifactId, skikoVersion)
            val main = target.compilations.getByName("main")
            // The primary klib and the generated sibling copy both go into the main compilation's
            // default source set.
            main.defaultSourceSet.dependencies {
                implementation("org.jetbrains.skiko:$primaryArtifactId:$skikoVersion")
                implementation("org.jetbrains.skiko:$irOnlyArtifactId:$skikoVersion")
            }
            logger.lifecycle(
                "ComposePlugin: EXPERIMENTAL wired Skiko sibling metadata-only klib " +
                    "(${irOnlyKlib.name}) into $targetName compile/link " +
                    "(rendererBackend=$rendererBackend, primary=$primaryArtifactId, " +
                    "sibling=$siblingArtifactId → $irOnlyArtifactId, ui mode=${metadata.publishedMode}; cacheKind guard skipped)",
            )
        }
        return
    }
    // Reached when the experimental link is on but metadata is null or needs no sibling.
    val modeLabel = metadata?.publishedMode ?: "n/a"
    logger.info(
        "ComposePlugin: skip Skiko sibling compile/link wiring " +
            "(ui published mode=$modeLabel)",
    )
}

/**
 * Only true or 1 enable this, so it defaults to off. This is the opposite default to the auto-wire
 * property.
 */
internal fun Project.isOhosExperimentalSiblingIrOnlyLinkEnabled(): Boolean {
    val property =
        findProperty("compose.ohos.experimentalSiblingIrOnlyLink")?.toString()?.trim()?.lowercase()
    return property == "true" || property == "1"
}

internal fun Project.configureOhosBothModeNativeCacheGuard() {
    val keepBothCache =
        findProperty("compose.ohos.keepNativeCacheWithBoth")?.toString()?.trim()?.lowercase()
    // An explicit opt-out is checked before anything else, so no extra properties are set.
    if (keepBothCache == "true" || keepBothCache == "1") {
        logger.lifecycle(
            "ComposePlugin: keepNativeCacheWithBoth=true — not forcing OHOS kotlin.native.cacheKind=none",
        )
        return
    }
    // Respect an explicit kotlin.native.cacheKind; otherwise default the OHOS targets to none for mode=both.
    if (findProperty("kotlin.native.cacheKind") != null) {
        logger.info(
            "ComposePlugin: kotlin.native.cacheKind already set — skip OHOS both-mode cache guard",
        )
        return
    }
    // The marker limits the guard to one installation per project, however many times the caller
    // runs.
    val guardKey = "compose.ohos.bothModeNativeCacheGuardInstalled"
    if (extensions.extraProperties.has(guardKey)) return
    extensions.extraProperties.set(guardKey, "true")
    // A per-target key is set only when neither a project property nor an extra property already
    // holds it. A user value for one architecture therefore wins, while the other architecture
    // still defaults to none.
    fun setIfAbsent(key: String) {
        if (findProperty(key) == null && !extensions.extraProperties.has(key)) {
            extensions.extraProperties.set(key, "none")
        }
    }
    setIfAbsent("kotlin.native.cacheKind.ohos_arm64")
    setIfAbsent("kotlin.native.cacheKind.ohos_x64")
    logger.lifecycle(
        "ComposePlugin: ui mode=both — defaulting " +
            "kotlin.native.cacheKind.ohos_arm64/x64=none " +
            "(avoids FontCollection IrLinkageError; override with compose.ohos.keepNativeCacheWithBoth=true)",
    )
}

/**
 * For example, archToken "ohosarm64" with fusion-renderer gives "skiko-ohosarm64-fusionrenderer",
 * and with skia gives "skiko-ohosarm64". Any other backend, including "both", throws.
 */
internal fun primarySkikoArtifactId(rendererBackend: String, archToken: String): String =
    when (rendererBackend) {
        "fusion-renderer" -> "skiko-$archToken-fusionrenderer"
        "skia" -> "skiko-$archToken"
        else -> error("rendererBackend=$rendererBackend has no primary Skiko artifact")
    }

/**
 * Skia-only: substitute `skiko-*-api` → full `skiko-*` so the Skiko `unique_name`
 * `org.jetbrains.skiko:skiko` appears only once.
 */
internal fun Project.configureOhosSkiaCollapseApiToFull(skikoVersion: String) {
    // The tokens are written inline in lowercase rather than taken from ohosArchTokenForTarget.
    val archTokens = listOf("ohosarm64", "ohosx64")
    for (token in archTokens) {
        val apiId = "skiko-$token-api"
        val fullId = "skiko-$token"
        val marker = "compose.ohos.skia.substituteApi.$apiId"
        // The per-artifact marker stops a second configureEach hook from being added. The
        // skikoVersion of the first call is the one baked into the substitution.
        if (extensions.extraProperties.has(marker)) continue
        extensions.extraProperties.set(marker, "true")
        // configureEach reaches both existing and later configurations. Only configurations whose
        // lowercased name contains "ohos" receive the substitution.
        configurations.configureEach {
            val cfgName = name.lowercase()
            if (!cfgName.contains("ohos")) return@configureEach
            resolutionStrategy.dependencySubstitution {
                substitute(module("org.jetbrains.skiko:$apiId"))
                    .using(module("org.jetbrains.skiko:$fullId:$skikoVersion"))
                    .because(
                        "skia classic: api and full share unique_name; prefer full natives",
                    )
            }
        }
    }
    // This log line is printed on every call, even when the markers skipped all registration.
    logger.lifecycle(
        "ComposePlugin: skia classic — substituting skiko-*-api → skiko-* (full) so unique_name=org.jetbrains.skiko:skiko appears once",
    )
}

/**
 * Fusion classpath swap overlay: adds `skiko-*-api` and `skiko-*-fusionrenderer` to each OHOS
 * target and substitutes the full `skiko-*` artifact with `api`.
 */
internal fun Project.configureOhosSkikoOverlayClasspath(
    kmp: KotlinMultiplatformExtension,
    rendererBackend: String,
    skikoVersion: String,
    metadata: OhosRenderBackendMetadata?,
) {
    // The caller reaches this only when the overlay is enabled, which already requires
    // fusion-renderer. This branch only guards direct calls.
    if (rendererBackend != "fusion-renderer") {
        logger.lifecycle(
            "ComposePlugin: skikoOverlay=true but rendererBackend=$rendererBackend — " +
                "no dual api+overlay classpath (skia stays single full klib)",
        )
        return
    }
    // The same auto-wire opt-out used by the sibling path also disables overlay wiring.
    if (!isOhosSiblingCompileLinkAutoWireEnabled()) {
        logger.lifecycle(
            "ComposePlugin: skikoOverlay classpath auto-wire disabled " +
                "(compose.ohos.autoSiblingCompileLink=false)",
        )
        return
    }
    val targetNames = listOf("ohosArm64", "ohosX64")
    for (targetName in targetNames) {
        val target = kmp.targets.findByName(targetName) as? KotlinNativeTarget ?: continue
        val archToken = ohosArchTokenForTarget(targetName) ?: continue
        val apiId = "skiko-$archToken-api"
        val fullId = "skiko-$archToken"
        val overlayId = "skiko-$archToken-fusionrenderer"
        val main = target.compilations.getByName("main")
        // The dependencies are added on every call. Only the substitution below is guarded by a
        // marker.
        main.defaultSourceSet.dependencies {
            implementation("org.jetbrains.skiko:$apiId:$skikoVersion")
            implementation("org.jetbrains.skiko:$overlayId:$skikoVersion")
        }
        // There is one marker per full artifact id, so each architecture's substitution hook is
        // registered once.
        val substituteMarker = "compose.ohos.skikoOverlay.substituteFull.$fullId"
        if (!extensions.extraProperties.has(substituteMarker)) {
            extensions.extraProperties.set(substituteMarker, "true")
            configurations.configureEach {
                val cfgName = name.lowercase()
                if (!cfgName.contains("ohos")) return@configureEach
                resolutionStrategy.dependencySubstitution {
                    // Any request for the full skiko artifact resolves to api. The fusionrenderer
                    // overlay added above stays on the classpath beside it.
                    substitute(module("org.jetbrains.skiko:$fullId"))
                        .using(module("org.jetbrains.skiko:$apiId:$skikoVersion"))
                        .because(
                            "skikoOverlay: use IR-only api ($apiId) instead of full $fullId",
                        )
                }
            }
        }
        val modeLabel = metadata?.publishedMode ?: "n/a"
        logger.lifecycle(
            "ComposePlugin: skikoOverlay — wired api+overlay into $targetName " +
                "($apiId + $overlayId:$skikoVersion; full $fullId → api; ui mode=$modeLabel; wipe off, cacheKind guard skipped)",
        )
    }
}

/**
 * When the classic single-backend path is active (skia or fusion instead of both),
 * generated app projects must not keep the opposite Skiko artifact on any configuration.
 * Mode=both omits the wipe so both klibs can be linked; fusion with overlay skips it as well.
 */
internal fun shouldWipeOppositeSkikoArtifact(
    rendererBackend: String,
    metadata: OhosRenderBackendMetadata?,
    skikoOverlay: Boolean = false,
): Boolean {
    // Outcomes: "both" returns false; fusion-renderer with the overlay returns false; skia with or
    // without the overlay returns true; every other combination returns true.
    if (rendererBackend == "both") return false
    if (skikoOverlay && rendererBackend == "fusion-renderer") return false
    return true
}

private fun Project.installSiblingIrOnlySubstitution(
    siblingArtifactId: String,
    irOnlyArtifactId: String,
    skikoVersion: String,
) {
    // The marker is keyed by sibling id, so each sibling module is substituted by at most one
    // hook, even when several calls run.
    val marker = "compose.ohos.siblingIrOnlySubstitution.$siblingArtifactId"
    if (extensions.extraProperties.has(marker)) return
    extensions.extraProperties.set(marker, "true")
    configurations.configureEach {
        val cfgName = name.lowercase()
        if (!cfgName.contains("ohos")) return@configureEach
        resolutionStrategy.dependencySubstitution {
            substitute(
                module("org.jetbrains.skiko:$siblingArtifactId"),
            ).using(
                module("org.jetbrains.skiko:$irOnlyArtifactId:$skikoVersion"),
            ).because(
                "mode=both: use IR-only sibling ($irOnlyArtifactId) to keep " +
                    "unique_name without duplicate native libs",
            )
        }
    }
}

/**
 * Writes a sibling klib with the Kotlin metadata + linkdata of [fullSiblingKlib] but without
 * natives and IR into a local Maven layout (klib, pom, Gradle module metadata). The klib is only
 * regenerated when its stamp no longer matches the source klib.
 */
private fun Project.materializeOhosSkikoSiblingIrOnlyRepo(
    publishedArtifactId: String,
    skikoVersion: String,
    fullSiblingKlib: File,
    nativeTargetAttribute: String,
): File {
    // This root path must match the one in ensureOhosSiblingIrOnlyRepository, or the registered
    // repository points at an empty directory.
    val repoRoot = layout.buildDirectory.get().asFile.resolve("compose/ohos-skiko-sibling-ir-repo")
    val moduleDir = repoRoot.resolve("org/jetbrains/skiko/$publishedArtifactId/$skikoVersion")
    moduleDir.mkdirs()
    val mavenKlibName = "$publishedArtifactId-$skikoVersion.klib"
    val irOnlyKlib = moduleDir.resolve(mavenKlibName)
    val stamp = moduleDir.resolve("$mavenKlibName.stamp")
    // The stamp combines a format tag with the source klib's absolute path, length and
    // modification time. Changing any of them, or the tag, forces regeneration.
    val stampPayload = buildString {
        append("metadata-only-v1|")
        append(fullSiblingKlib.absolutePath)
        append('|')
        append(fullSiblingKlib.length())
        append('|')
        append(fullSiblingKlib.lastModified())
    }
    // Regeneration also happens when either file is missing. The stamp is written only after
    // stripping returns, so a failed strip leaves the old stamp, or none, and is retried on the
    // next run.
    if (!irOnlyKlib.isFile || !stamp.isFile || stamp.readText() != stampPayload) {
        stripSkikoKlibToMetadataOnlySibling(fullSiblingKlib, irOnlyKlib)
        stamp.writeText(stampPayload)
    }

    // The pom and module files are rewritten on every call. The checksums in the module file
    // therefore always describe the klib currently on disk, even when the stamp matched.
    writeMinimalOhosSkikoPom(
        pomFile = moduleDir.resolve("$publishedArtifactId-$skikoVersion.pom"),
        artifactId = publishedArtifactId,
        version = skikoVersion,
    )
    writeMinimalOhosSkikoModuleMetadata(
        moduleFile = moduleDir.resolve("$publishedArtifactId-$skikoVersion.module"),
        artifactId = publishedArtifactId,
        version = skikoVersion,
        klibFile = irOnlyKlib,
        mavenKlibName = mavenKlibName,
        nativeTargetAttribute = nativeTargetAttribute,
    )
    return irOnlyKlib
}

/**
 * The arm64 check comes first. For example, an id containing "ohosarm64" maps to "ohos_arm64", and
 * any id with neither token throws.
 */
private fun nativeTargetAttributeForSiblingArtifact(siblingArtifactId: String): String =
    when {
        siblingArtifactId.contains("ohosarm64") -> "ohos_arm64"
        siblingArtifactId.contains("ohosx64") -> "ohos_x64"
        else -> error("Cannot derive native target attribute from $siblingArtifactId")
    }

private fun Project.ensureOhosSiblingIrOnlyRepository(irOnlyArtifactId: String) {
    val repoRoot = layout.buildDirectory.get().asFile.resolve("compose/ohos-skiko-sibling-ir-repo")
    // A repository is recognised by its per-artifact name, so each generated artifact gets its own
    // repository entry exactly once.
    val alreadyAdded = repositories.any {
        it is MavenArtifactRepository && it.name == ohosSiblingIrOnlyRepoName(irOnlyArtifactId)
    }
    if (alreadyAdded) return
    // The fallback repositories are added before the local repository, so they are present however
    // the project declared its own.
    ensureOhosFallbackProjectRepositories()
    repositories.maven {
        name = ohosSiblingIrOnlyRepoName(irOnlyArtifactId)
        url = repoRoot.toURI()
        // The content filter limits this local repository to the one generated module, so no other
        // lookup is served from it.
        content {
            includeModule("org.jetbrains.skiko", irOnlyArtifactId)
        }
    }
}

/**
 * Adds MavenLocal, the public Compose OHOS repository, mavenCentral and google to the project
 * once, each only when no matching repository is configured yet.
 */
private fun Project.ensureOhosFallbackProjectRepositories() {
    val marker = "compose.ohos.fallbackProjectReposInstalled"
    // Installation counts as done if the marker exists as an extra property or is set to "true" as
    // a project property. The latter lets a build skip these fallbacks entirely.
    val installed = findProperty(marker)?.toString() == "true" ||
        extensions.extraProperties.has(marker)
    if (installed) return
    extensions.extraProperties.set(marker, "true")
    if (repositories.none { it is MavenArtifactRepository && it.name == "MavenLocal" }) {
        repositories.mavenLocal()
    }
    val composeOhosRepoUrl = "https://artifacts.example/nexus/repository/maven-public/"
    // The public repository is detected by a host substring of its URL rather than by name, so a
    // differently named entry pointing at the same host also counts.
    if (repositories.none { it is MavenArtifactRepository && it.url.toString().contains("artifacts.example") }) {
        repositories.maven {
            name = "composeOhosFallbackPublic"
            url = uri(composeOhosRepoUrl)
        }
    }
    // MavenLocal, MavenRepo and Google are the default names Gradle gives to mavenLocal(),
    // mavenCentral() and google(). Those are what these name checks match.
    if (repositories.none { it is MavenArtifactRepository && it.name == "MavenRepo" }) {
        repositories.mavenCentral()
    }
    if (repositories.none { it is MavenArtifactRepository && it.name == "Google" }) {
        repositories.google()
    }
}

/**
 * The name embeds the artifact id, and ensureOhosSiblingIrOnlyRepository relies on this to detect
 * duplicates.
 */
private fun ohosSiblingIrOnlyRepoName(artifactId: String): String =
    "composeOhosSkikoSiblingIrOnly-$artifactId"

private fun writeMinimalOhosSkikoPom(
    pomFile: File,
    artifactId: String,
    version: String,
) {
    // trimMargin removes everything up to each leading pipe. The pom declares klib packaging under
    // the org.jetbrains.skiko group with the given artifact id and version.
    pomFile.writeText(
        """
        |<?xml version="1.0" encoding="UTF-8"?>
        |<project xmlns="http://maven.apache.org/POM/4.0.0"
        |         xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
        |         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
        |  <modelVersion>4.0.0</modelVersion>
        |  <groupId>org.jetbrains.skiko</groupId>
        |  <artifactId>$artifactId</artifactId>
        |  <version>$version</version>
        |  <packaging>klib</packaging>
        |  <name>Skiko OHOS sibling IR-only ($artifactId)</name>
        |  <description>
        |    Generated by Compose Gradle Plugin: Kotlin metadata/linkdata only
        |    (natives + IR stripped) so mode=both App links keep both Skiko unique_names
        |    without duplicate natives or IrPropertySymbol already-bound collisions.
        |  </description>
        |</project>
        |
        """.trimMargin(),
    )
}

/**
 * Writes Gradle module metadata for the generated klib. Its size and digests are read from the
 * file on disk so they match what the repository serves.
 */
private fun writeMinimalOhosSkikoModuleMetadata(
    moduleFile: File,
    artifactId: String,
    version: String,
    klibFile: File,
    mavenKlibName: String,
    nativeTargetAttribute: String,
) {
    val size = klibFile.length()
    val sha512 = klibFile.sha512Hex()
    val sha256 = klibFile.sha256Hex()
    val sha1 = klibFile.sha1Hex()
    val md5 = klibFile.md5Hex()
    // Maps the Kotlin/Native target attribute to the variant name prefix. For example, "ohos_x64"
    // gives variant "ohosX64ApiElements-published".
    val variantPrefix = when (nativeTargetAttribute) {
        "ohos_arm64" -> "ohosArm64"
        "ohos_x64" -> "ohosX64"
        else -> error("Unexpected native target $nativeTargetAttribute")
    }
    // The single variant carries kotlin-api usage, native platform type and the target attribute.
    // This lets attribute matching select it only for the matching OHOS target.
    moduleFile.writeText(
        """
        |{
        |  "formatVersion": "1.1",
        |  "component": {
        |    "group": "org.jetbrains.skiko",
        |    "module": "$artifactId",
        |    "version": "$version",
        |    "attributes": {
        |      "org.gradle.status": "release"
        |    }
        |  },
        |  "createdBy": {
        |    "gradle": {
        |      "version": "9.5.0"
        |    }
        |  },
        |  "variants": [
        |    {
        |      "name": "${variantPrefix}ApiElements-published",
        |      "attributes": {
        |        "artifactType": "org.jetbrains.kotlin.klib",
        |        "org.gradle.category": "library",
        |        "org.gradle.jvm.environment": "non-jvm",
        |        "org.gradle.usage": "kotlin-api",
        |        "org.jetbrains.kotlin.native.target": "$nativeTargetAttribute",
        |        "org.jetbrains.kotlin.platform.type": "native"
        |      },
        |      "files": [
        |        {
        |          "name": "$mavenKlibName",
        |          "url": "$mavenKlibName",
        |          "size": $size,
        |          "sha512": "$sha512",
        |          "sha256": "$sha256",
        |          "sha1": "$sha1",
        |          "md5": "$md5"
        |        }
        |      ]
        |    }
        |  ]
        |}
        |
        """.trimMargin(),
    )
}
