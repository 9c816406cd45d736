/*
 * Drives the account screens through Compose semantics. Each test launches the app with
 * AppTest.launch, types into fields found by their label text, clicks by visible text and waits
 * for the resulting message. It then checks the token store or the server's mailbox. The start
 * screen depends on what the token store holds when MainActivity starts, so a session is seeded
 * with signIn before launch wherever Home is wanted.
 */
package net.zalnevel.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import net.zalnevel.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 to 5 and 16: start, sign in, resend verification, forgot password, register, sign out. */
class AccountTest : AppTest() {
    /**
     * performTextReplacement replaces the whole field content, so a later call on the same label
     * overwrites the earlier value instead of appending to it. onNodeWithText needs exactly one
     * node with the label on screen.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    @Test
    fun startsOnLoginWithoutSessionAndShowsTheBroadcastOnce() {
        // dismissNotice = false leaves the broadcast notice up, so the wait below can see it
        // appear on the login screen.
        launch(dismissNotice = false)
        listOf("邮箱", "密码", "登录", "忘记密码", "没有账号？立即注册").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        waitFor("服务维护通知")
    }

    @Test
    fun startsOnHomeWithSessionAndRemembersTheDismissedNotice() {
        // The session is stored before launch, so the first screen is Home rather than Login.
        signIn()
        launch()
        waitFor("查看公告")
        click("查看公告")
        waitFor("服务维护通知")
        click("知道了")
        // Closing and relaunching in the same process keeps the app's stored state. The second
        // launch must not wait for the notice, because a remembered dismissal means it never
        // appears.
        scenario!!.close()
        launch(dismissNotice = false)
        waitFor("查看公告")
        // waitFor can only prove presence, so absence is checked after the UI goes idle by
        // fetching the matching nodes and requiring none.
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("服务维护通知")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun signInStoresTokensAndOpensHome() {
        launch()
        click("登录")
        // Empty fields are refused with this message before the wrong-password case is tried.
        waitFor("请输入邮箱和密码")
        type("邮箱", DEMO)
        type("密码", "wrong-pass")
        click("登录")
        waitFor("邮箱或密码错误")
        type("密码", PASSWORD)
        click("登录")
        // Reaching Home's start button shows that sign-in succeeded; the stored tokens and email
        // are checked directly after that.
        waitFor("开始连接")
        assertTrue(app.container.tokenStore.isSignedIn())
        assertEquals(DEMO, app.container.tokenStore.readEmail())
    }

    @Test
    fun unverifiedEmailOffersResendOfTheVerificationMail() {
        launch()
        type("邮箱", "pending@zalnevel.test")
        type("密码", PASSWORD)
        click("登录")
        // The server answers this address with the not-verified message, and that message offers
        // the resend action.
        waitFor("请先完成邮箱验证，再登录使用")
        click("重新发送验证邮件")
        waitFor("验证邮件已重新发送，请查收邮箱")
        // The server was reset before the test, so the first mail in this address's mailbox is the
        // one the resend produced.
        assertEquals("verify", mailbox("pending@zalnevel.test").getJSONObject(0).getString("kind"))
    }

    @Test
    fun forgotPasswordNeedsAValidEmail() {
        launch()
        type("邮箱", "demo@")
        click("忘记密码")
        waitFor("请先输入有效邮箱")
        type("邮箱", DEMO)
        click("忘记密码")
        // The same neutral message is expected whether or not the address is registered.
        waitFor("如果邮箱已注册，重置邮件会发送到你的邮箱")
        assertEquals("reset", mailbox(DEMO).getJSONObject(0).getString("kind"))
    }

    @Test
    fun registerThenVerifyAndSignIn() {
        launch()
        click("没有账号？立即注册")
        type("邮箱", "demo")
        type("密码", "new-pass-123")
        click("注册")
        waitFor("请输入有效邮箱")
        type("邮箱", DEMO)
        click("注册")
        waitFor("该邮箱已注册")
        type("邮箱", "new@zalnevel.test")
        click("接收产品更新与优惠信息")
        click("注册")
        waitFor("没有账号？立即注册")
        // The verification link in the mail is absolute. Stripping serverUrl leaves the path that
        // stub() joins to serverUrl again, so the link is followed with a GET, as opening it
        // would.
        stub(mailbox("new@zalnevel.test").getJSONObject(0).getString("link").removePrefix(AndroidHost.serverUrl))
        type("邮箱", "new@zalnevel.test")
        type("密码", "new-pass-123")
        click("登录")
        waitFor("开始连接")
    }

    @Test
    fun signOutClearsTheSessionAndReturnsToLogin() {
        signIn()
        launch()
        click("我的")
        waitFor(DEMO)
        click("退出登录")
        waitFor("没有账号？立即注册")
        // Signing out must clear the stored session as well as switch screens.
        assertFalse(app.container.tokenStore.isSignedIn())
    }
}
