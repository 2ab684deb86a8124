// Part of the stand-in for the app's own server (see ShowServer): the endpoints and the data they keep in memory.
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static server.ShowServer.map;

class Api {

    /** A failed request: message shown to the user, errorCode "99" when the balance is too low. */
    static class Fail extends RuntimeException {
        final String code;

        Fail(String message) {
            this(message, "");
        }

        Fail(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    static class Req {
        final Map<String, String> params = new HashMap<>();
        byte[] file;
        String fileName;

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        int intParam(String key, int def) {
            return param(key).trim().isEmpty() ? def : Integer.parseInt(param(key).trim());
        }

        long longParam(String key) {
            return param(key).trim().isEmpty() ? 0 : Long.parseLong(param(key).trim());
        }
    }

    static class User {
        long id;
        String mobile, password, token, ymCode, nickName = "未填写", avatar = "", ymMemo = "", appToken = "";
        int ageId = 1, sex = 1, balance, incomeMoney;
        final List<Row> income = new ArrayList<>(), outcome = new ArrayList<>(), recharge = new ArrayList<>();
        final Set<Long> follows = new HashSet<>();
    }

    /** A row of the income, spending or recharge history (serialized as it is). */
    static class Row {
        final String createTime = now();
        final int money;
        final String reason;

        Row(int money, String reason) {
            this.money = money;
            this.reason = reason;
        }
    }

    static class Show {
        long id, userId;
        String title, thumbnail, files, time = now();
        int type, anonymous, memberOnly, jh;
        List<Long> circles = new ArrayList<>();
        final Set<Long> zans = new HashSet<>(), tips = new HashSet<>();
        final List<Ping> pings = new ArrayList<>();
    }

    static class Ping {
        long userId;
        String text, time = now();
        int anonymous;
    }

    static class Circle {
        long id, createId;
        String name, image, memo, validate, time = now();
        int catalog, maxNum, price;
        final Map<Long, Member> members = new LinkedHashMap<>();
    }

    static class Member {
        int role;
        String time = now();
    }

    static class Dating {
        long id, from, to, updated;
        String dating, reason = "", time = now(), updateTime = time;
        int money, status;
    }

    static class Msg {
        long id, userId, actorId, targetId;
        int type, read;
        String text, targetType, time = now();
    }

    static class Order {
        long userId;
        int money;
        boolean paid;
    }

    /** A chat message of the IM service (serialized as it is). */
    static class ImMsg {
        String from, to, text, time = now();
    }

    private static final int[] CARDS = {30, 50, 100, 200, 300, 500};
    private static final String NONE = "暂无此类消息";

    long seq;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Show> shows = new LinkedHashMap<>();
    final Map<Long, Circle> circles = new LinkedHashMap<>();
    final Map<Long, Dating> dates = new LinkedHashMap<>();
    final List<Msg> msgs = new ArrayList<>();
    final Map<String, Order> orders = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> imOnline = new HashSet<>();
    final List<ImMsg> imMsgs = new ArrayList<>();

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    Object call(String path, Req r) {
        switch (path) {
            case "/fileserver/file/upload3":
            case "/fileserver/file/upload":
                return upload(r);
            case "/im/login": {
                User u = users.values().stream().filter(x -> x.ymCode.equals(r.param("userCode"))).findFirst().orElse(null);
                if (u == null || u.token == null || !u.token.equals(r.param("token"))) throw new Fail("聊天登录失败");
                imOnline.add(u.ymCode);
                return "";
            }
            case "/im/send": {
                if (!imOnline.contains(r.param("from"))) throw new Fail("请先登录");
                if (users.values().stream().noneMatch(x -> x.ymCode.equals(r.param("to")))) throw new Fail("用户不存在");
                if (r.param("text").isEmpty()) throw new Fail("消息不能为空");
                ImMsg m = new ImMsg();
                m.from = r.param("from");
                m.to = r.param("to");
                m.text = r.param("text");
                imMsgs.add(m);
                return "";
            }
            case "/im/messages": {
                String me = r.param("userCode"), peer = r.param("peer");
                if (!imOnline.contains(me)) throw new Fail("请先登录");
                return list(imMsgs, m -> m.from.equals(me) && m.to.equals(peer) || m.from.equals(peer) && m.to.equals(me));
            }
        }
        String endpoint = path.startsWith("/nShow/") ? path.substring(6) : path;
        switch (endpoint) {
            // ---- users
            case "/userInfo/register": {
                String mobile = r.param("mobile").trim();
                if (mobile.isEmpty() || r.param("password").isEmpty()) throw new Fail("手机号和密码不能为空");
                if (users.values().stream().anyMatch(x -> x.mobile.equals(mobile))) throw new Fail("该手机号已注册");
                User u = new User();
                u.id = ++seq;
                u.mobile = mobile;
                u.password = r.param("password");
                u.ymCode = String.valueOf(100000 + u.id);
                u.token = UUID.randomUUID().toString();
                users.put(u.id, u);
                msg(u.id, 0, null, "欢迎注册！", "system", 0);
                return userInfo(u, true);
            }
            case "/userInfo/login": {
                User u = users.values().stream().filter(x -> x.mobile.equals(r.param("mobile").trim())).findFirst().orElse(null);
                if (u == null || !u.password.equals(r.param("password"))) throw new Fail("手机号或密码错误");
                if (u.token == null) u.token = UUID.randomUUID().toString();
                return userInfo(u, true);
            }
            case "/userInfo/logout": {
                User u = me(r);
                u.token = null;
                imOnline.remove(u.ymCode);
                return "";
            }
            case "/userInfo/updateUserInfo1": {
                User u = me(r);
                u.nickName = r.param("nickName");
                u.avatar = r.param("avatar");
                u.ymMemo = r.param("ymMemo");
                return "";
            }
            case "/userInfo/updateUserInfo2": {
                User u = me(r);
                u.ageId = r.intParam("ageId", u.ageId);
                u.sex = r.intParam("sex", u.sex);
                return "";
            }
            case "/userInfo/updateAppToken": {
                String t = r.param("userToken");
                User u = users.values().stream().filter(x -> t.equals(x.token)).findFirst().orElseThrow(() -> new Fail("请先登录"));
                u.appToken = r.param("appToken");
                return "";
            }
            case "/userInfo/viewUserInfo":
                return userInfo(user(r.longParam("userId")), false);
            case "/userContribution/getUserContribution": {
                long id = user(r.longParam("userId")).id;
                return shows.values().stream().mapToLong(s -> (s.zans.contains(id) ? 1 : 0)
                        + s.pings.stream().filter(p -> p.userId == id).count()).sum();
            }
            case "/ruiShow/getPingZanNum": {
                long id = user(r.longParam("userId")).id;
                return shows.values().stream().filter(s -> s.userId == id).mapToInt(s -> s.zans.size() + s.pings.size()).sum();
            }
            case "/userCircle/getCircleNumByUserId": {
                long id = user(r.longParam("userId")).id;
                return circles.values().stream().filter(c -> c.members.containsKey(id)).count();
            }
            case "/follow/getFansNum": {
                long id = user(r.longParam("userId")).id;
                return users.values().stream().filter(u -> u.follows.contains(id)).count();
            }
            // ---- follows
            case "/follow/follow": {
                User u = me(r), o = user(r.longParam("userId"));
                if (o == u) throw new Fail("不能关注自己");
                if (u.follows.add(o.id)) msg(o.id, 200, u, u.nickName + "关注了你", "follow", u.id);
                return "";
            }
            case "/follow/unFollow":
                me(r).follows.remove(user(r.longParam("userId")).id);
                return "";
            case "/follow/checkFollowStatus": {
                User v = viewer(r);
                return v != null && v.follows.contains(r.longParam("userId")) ? "1" : "0";
            }
            // ---- messages
            case "/userMsg/list": {
                User u = me(r);
                int type = r.intParam("msgType", 0);
                List<Msg> l = list(msgs, m -> m.userId == u.id && m.type == type);
                Collections.reverse(l);
                return page(l, r).stream().map(m -> {
                    User a = users.get(m.actorId);
                    return map("id", m.id, "nickName", a == null ? "系统消息" : a.nickName, "avatar", a == null ? "" : a.avatar,
                            "msg", m.text, "targetType", m.targetType, "targetId", m.targetId, "hasRead", m.read, "createTime", m.time);
                }).collect(Collectors.toList());
            }
            case "/userMsg/last": {
                User u = me(r);
                Map<String, Object> last = map("system", NONE, "show", NONE, "follow", NONE, "circle", NONE, "date", NONE);
                String[] keys = {"system", "show", "follow", "circle", "date"};
                int[] types = {0, 100, 200, 300, 1000};
                for (Msg m : msgs) {
                    for (int i = 0; i < types.length; i++) {
                        if (m.userId == u.id && m.type == types[i]) last.put(keys[i], m.text);
                    }
                }
                return last;
            }
            case "/userMsg/updateStatus":
                myMsg(r).read = r.intParam("status", 1);
                return "";
            case "/userMsg/remove":
                msgs.remove(myMsg(r));
                return "";
            // ---- shows
            case "/ruiShow/create":
                return createShow(r);
            case "/ruiShow/list": {
                User v = viewer(r);
                long cid = r.longParam("circleId");
                int jh = r.intParam("jh", 0), order = r.intParam("orderType", 0);
                if (order == 2 && v == null) throw new Fail("请先登录");
                List<Show> l = list(shows.values(), s -> (cid == 0 || s.circles.contains(cid)) && (jh == 0 || s.jh == 1)
                        && (order != 2 || v.follows.contains(s.userId) && s.anonymous == 0));
                Comparator<Show> latest = Comparator.comparingLong(s -> -s.id);
                l.sort(order == 1 ? Comparator.<Show>comparingInt(s -> -(s.zans.size() + s.pings.size())).thenComparing(latest) : latest);
                return page(l, r).stream().map(s -> show(s, v, cid)).collect(Collectors.toList());
            }
            case "/ruiShow/listByUserId": {
                User v = viewer(r);
                long uid = r.longParam("userId");
                List<Show> l = list(shows.values(), s -> s.userId == uid && (s.anonymous == 0 || v != null && v.id == uid));
                Collections.reverse(l);
                return page(l, r).stream().map(s -> show(s, v, 0)).collect(Collectors.toList());
            }
            case "/ruiShow/view":
                return show(show(r), viewer(r), 0);
            case "/showPing/list": {
                List<Ping> l = new ArrayList<>(show(r).pings);
                Collections.reverse(l);
                return l.stream().map(p -> {
                    User a = p.anonymous == 1 ? null : users.get(p.userId);
                    return map("ping", p.text, "createTime", p.time, "nickName", a == null ? "匿名用户" : a.nickName,
                            "avatar", a == null ? "" : a.avatar, "isAnonymous", p.anonymous);
                }).collect(Collectors.toList());
            }
            case "/ruiShow/ping": {
                User u = me(r);
                Show s = show(r);
                if (r.param("content").isEmpty()) throw new Fail("评论内容不能为空");
                Ping p = new Ping();
                p.userId = u.id;
                p.text = r.param("content");
                p.anonymous = r.intParam("isAnonymous", 0) == 1 ? 1 : 0;
                s.pings.add(p);
                if (s.userId != u.id) {
                    msg(s.userId, 100, p.anonymous == 1 ? null : u, (p.anonymous == 1 ? "有人" : u.nickName)
                            + "评论了你的动态：" + p.text, "ping", s.id);
                }
                return "";
            }
            case "/ruiShow/zan": {
                User u = me(r);
                Show s = show(r);
                s.zans.add(u.id);
                return s.zans.size();
            }
            case "/ruiShow/tip":
                show(r).tips.add(me(r).id);
                return "";
            case "/ruiShow/setJingHuaFlag": {
                User u = me(r);
                Show s = show(r);
                if (!moderates(u, s)) throw new Fail("没有权限");
                s.jh = 1;
                return "";
            }
            case "/ruiShow/delete": {
                User u = me(r);
                Show s = show(r);
                if (s.userId != u.id && !moderates(u, s)) throw new Fail("没有权限");
                shows.remove(s.id);
                return "";
            }
            case "/ruiShow/deleteByPoster": {
                User u = me(r);
                Show s = show(r);
                if (s.userId != u.id) throw new Fail("只能删除自己的动态");
                shows.remove(s.id);
                return "";
            }
            // ---- circles
            case "/userCircle/create":
                return createCircle(r);
            case "/userCircle/list": {
                User u = me(r);
                return circleList(u, c -> c.members.containsKey(u.id) && c.name.contains(r.param("name")));
            }
            case "/userCircle/search":
                return circleList(viewer(r), c -> c.name.contains(r.param("name")));
            case "/userCircle/getCircleNameList":
                return circles.values().stream().map(c -> c.name).filter(n -> n.contains(r.param("keyword"))).collect(Collectors.toList());
            case "/userCircle/info":
                return circle(circle(r), viewer(r));
            case "/circleMember/check": {
                User v = viewer(r);
                return String.valueOf(v != null && circle(r).members.containsKey(v.id));
            }
            case "/circleMember/join":
                return join(r);
            case "/circleMember/list": {
                me(r);
                List<Map.Entry<Long, Member>> l = new ArrayList<>(circle(r).members.entrySet());
                l.sort(Comparator.comparingInt(e -> -e.getValue().role));
                return l.stream().map(e -> {
                    User m = users.get(e.getKey());
                    return map("userId", m.id, "userName", m.nickName, "avatar", m.avatar, "userCode", m.ymCode,
                            "roleId", e.getValue().role, "joinTime", e.getValue().time);
                }).collect(Collectors.toList());
            }
            case "/circleMember/upgrade":
            case "/circleMember/degrade": {
                Circle c = circle(r);
                boolean up = endpoint.endsWith("upgrade");
                if (role(c, me(r).id) != 2) throw new Fail("没有权限");
                Member m = c.members.get(r.longParam("userId"));
                if (m == null || m.role != (up ? 0 : 1)) throw new Fail(up ? "该用户不是普通成员" : "该用户不是管理员");
                m.role = up ? 1 : 0;
                return "";
            }
            case "/circleMember/remove": {
                User u = me(r);
                Circle c = circle(r);
                long uid = r.longParam("userId");
                int mine = role(c, u.id), theirs = role(c, uid);
                if (theirs < 0) throw new Fail("该用户不是圈子成员");
                if (!(mine == 2 && theirs != 2 || mine == 1 && theirs == 0)) throw new Fail("没有权限");
                c.members.remove(uid);
                msg(uid, 300, u, "你已被移出圈子" + c.name, "leaveCircle", c.id);
                return "";
            }
            // ---- dates
            case "/userDate/create":
                return createDate(r);
            case "/userDate/listDate": {
                User u = me(r);
                List<Dating> l = list(dates.values(), d -> d.from == u.id || d.to == u.id);
                l.forEach(this::expire);
                l.sort(Comparator.comparingLong(d -> -d.updated));
                return page(l, r).stream().map(d -> date(d, u)).collect(Collectors.toList());
            }
            case "/userDate/view": {
                User u = me(r);
                return date(myDate(r, u), u);
            }
            case "/userDate/accept":
            case "/userDate/reject": {
                User u = me(r);
                Dating d = myDate(r, u);
                boolean accept = endpoint.endsWith("accept");
                if (d.to != u.id) throw new Fail("只有被邀约人可以操作");
                if (d.status != 0) throw new Fail("邀约状态已改变");
                change(d, accept ? 1 : 2);
                if (!accept) refund(d);
                msg(d.from, 1000, u, u.nickName + (accept ? "接受了你的邀约" : "拒绝了你的邀约"), accept ? "acceptDate" : "rejectDate", d.id);
                return "";
            }
            case "/userDate/addMoney": {
                User u = me(r);
                Dating d = myDate(r, u);
                int money = r.intParam("money", 0);
                if (d.from != u.id) throw new Fail("只有邀约人可以操作");
                if (d.status > 1) throw new Fail("邀约状态已改变");
                if (money < 0) throw new Fail("金额错误");
                String time = datingTime(r.param("dateTime"));
                pay(u, money, "追加邀约" + users.get(d.to).nickName + "的诚意金");
                d.money += money;
                d.dating = time;
                change(d, d.status);
                msg(d.to, 1000, u, u.nickName + "更新了邀约", "appendDate", d.id);
                return "";
            }
            case "/userDate/cancel": {
                User u = me(r);
                Dating d = myDate(r, u);
                if (d.status > 1) throw new Fail("邀约状态已改变");
                d.reason = r.param("reason");
                change(d, 4);
                refund(d);
                msg(d.from == u.id ? d.to : d.from, 1000, u, u.nickName + "中止了邀约：" + d.reason, "rejectDate", d.id);
                return "";
            }
            case "/userDate/finish": {
                User u = me(r);
                Dating d = myDate(r, u);
                if (d.from != u.id) throw new Fail("只有邀约人可以操作");
                if (d.status > 1) throw new Fail("邀约状态已改变");
                d.reason = r.param("reason");
                change(d, 3);
                User to = users.get(d.to);
                to.incomeMoney += d.money;
                to.income.add(new Row(d.money, u.nickName + "的邀约"));
                msg(d.to, 1000, u, u.nickName + "完成了邀约，评价：" + d.reason, "appendDate", d.id);
                return "";
            }
            // ---- accounts
            case "/userTotalAccount/viewInfo": {
                User u = me(r);
                return map("incomeMoney", u.incomeMoney, "restMoney", u.balance,
                        "totalMoney", u.recharge.stream().mapToInt(x -> x.money).sum(),
                        "usedMoney", u.outcome.stream().mapToInt(x -> x.money).sum());
            }
            case "/userIncomeHistory/list":
                return history(me(r).income, r);
            case "/userOutcomeHistory/list":
                return history(me(r).outcome, r);
            case "/userRechargeHistory/list":
                return history(me(r).recharge, r);
            case "/orderInfo/createZfbOrder":
                return order(r);
            case "/orderInfo/createWxOrder": {
                String no = ShowServer.params(order(r)).get("out_trade_no");
                return map("prepayId", "wx" + no, "nonceStr", UUID.randomUUID().toString().replace("-", ""), "orderNo", no);
            }
            case "/alipay/notify": {
                Order o = orders.get(ShowServer.params(r.param("orderInfo")).get("out_trade_no"));
                if (o == null) throw new Fail("订单不存在");
                if (!o.paid) {
                    o.paid = true;
                    User u = users.get(o.userId);
                    u.balance += o.money;
                    u.recharge.add(new Row(o.money, "充值" + o.money + "元"));
                    msg(u.id, 0, null, "充值" + o.money + "元成功", "recharge", 0);
                }
                return "";
            }
        }
        throw new Fail("接口未提供：" + path);
    }

    // ---- helpers

    private User viewer(Req r) {
        String token = r.param("token");
        return users.values().stream().filter(u -> token.equals(u.token)).findFirst().orElse(null);
    }

    private User me(Req r) {
        User u = viewer(r);
        if (u == null) throw new Fail("请先登录");
        return u;
    }

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private Show show(Req r) {
        Show s = shows.get(r.longParam("showId"));
        if (s == null) throw new Fail("动态不存在");
        return s;
    }

    private Circle circle(Req r) {
        Circle c = circles.get(r.longParam("circleId"));
        if (c == null) throw new Fail("圈子不存在");
        return c;
    }

    private Msg myMsg(Req r) {
        long uid = me(r).id, id = r.longParam("msgId");
        return msgs.stream().filter(m -> m.id == id && m.userId == uid).findFirst().orElseThrow(() -> new Fail("消息不存在"));
    }

    private Dating myDate(Req r, User u) {
        Dating d = dates.get(r.longParam("dateId"));
        if (d == null || d.from != u.id && d.to != u.id) throw new Fail("邀约不存在");
        expire(d);
        return d;
    }

    private static <T> List<T> list(Iterable<T> all, Predicate<T> filter) {
        List<T> l = new ArrayList<>();
        for (T t : all) {
            if (filter.test(t)) l.add(t);
        }
        return l;
    }

    private static <T> List<T> page(List<T> l, Req r) {
        int size = r.intParam("pageSize", 15), from = Math.min(l.size(), (Math.max(1, r.intParam("pageNum", 1)) - 1) * size);
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    private static List<Row> history(List<Row> rows, Req r) {
        List<Row> l = new ArrayList<>(rows);
        Collections.reverse(l);
        return page(l, r);
    }

    private static int role(Circle c, long userId) {
        Member m = c == null ? null : c.members.get(userId);
        return m == null ? -1 : m.role;
    }

    private boolean moderates(User u, Show s) {
        return s.circles.stream().anyMatch(id -> role(circles.get(id), u.id) >= 1);
    }

    private void msg(long to, int type, User actor, String text, String targetType, long targetId) {
        Msg m = new Msg();
        m.id = ++seq;
        m.userId = to;
        m.type = type;
        m.actorId = actor == null ? 0 : actor.id;
        m.text = text;
        m.targetType = targetType;
        m.targetId = targetId;
        msgs.add(m);
    }

    /** Takes money from the balance, or fails with "99" when it is too low. */
    private static void pay(User u, int money, String reason) {
        if (u.balance < money) throw new Fail("余额不足，请充值", "99");
        if (money > 0) {
            u.balance -= money;
            u.outcome.add(new Row(money, reason));
        }
    }

    private static Map<String, Object> userInfo(User u, boolean withToken) {
        return map("id", u.id, "ymCode", u.ymCode, "ymUser", withToken ? u.mobile : "", "nickName", u.nickName, "avatar", u.avatar,
                "ymMemo", u.ymMemo, "flag", 1, "ageId", u.ageId, "sex", u.sex, "token", withToken ? u.token : "", "appToken", withToken ? u.appToken : "");
    }

    private Object upload(Req r) {
        if (r.file == null) throw new Fail("没有上传文件");
        String name = r.fileName == null ? "" : r.fileName;
        String folder = r.param("folder").isEmpty() ? "file" : r.param("folder");
        String path = folder + "/" + (++seq) + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
        files.put(path, r.file);
        try {
            return Base64.getEncoder().encodeToString(URLEncoder.encode(path, "UTF-8").getBytes(StandardCharsets.UTF_8));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- shows

    private Object createShow(Req r) {
        User u = me(r);
        Show s = new Show();
        s.type = r.intParam("type", 1);
        if (s.type != 1 && s.type != 2) throw new Fail("动态类型错误");
        if (r.param("files").isEmpty()) throw new Fail("请上传图片或视频");
        for (String id : r.param("ids").split("[,\\s]+")) {
            if (id.isEmpty()) continue;
            Circle c = circles.get(Long.parseLong(id));
            if (role(c, u.id) < 0) throw new Fail("你不是该圈子的成员");
            if (!s.circles.contains(c.id)) s.circles.add(c.id);
        }
        s.id = ++seq;
        s.userId = u.id;
        s.title = r.param("title");
        s.thumbnail = r.param("thumbnail");
        s.files = r.param("files");
        s.anonymous = r.intParam("isAnonymous", 0) == 1 ? 1 : 0;
        s.memberOnly = r.intParam("isMemberOnly", 0) == 1 && !s.circles.isEmpty() ? 1 : 0;
        shows.put(s.id, s);
        for (long cid : s.circles) {
            Circle c = circles.get(cid);
            for (long m : c.members.keySet()) {
                if (m != u.id) {
                    msg(m, 300, s.anonymous == 1 ? null : u, (s.anonymous == 1 ? "有人" : u.nickName) + "在圈子" + c.name
                            + "发布了新动态", "postShow", c.id);
                }
            }
        }
        return "";
    }

    /** The show as the viewer sees it: members-only content of a circle they are not in is flagged isMemberOnly 1. */
    private Map<String, Object> show(Show s, User v, long circleId) {
        long vid = v == null ? -1 : v.id;
        Circle c = circles.get(circleId > 0 ? circleId : s.circles.isEmpty() ? 0 : s.circles.get(0));
        boolean member = vid == s.userId || s.circles.stream().anyMatch(id -> role(circles.get(id), vid) >= 0);
        User a = users.get(s.userId);
        boolean hide = s.anonymous == 1 && vid != s.userId;
        return map("showId", s.id, "title", s.title, "type", s.type, "createTime", s.time, "isAnonymous", s.anonymous,
                "isMemberOnly", s.memberOnly == 1 && !member ? 1 : 0, "thumbnail", s.thumbnail, "files", s.files,
                "pingNum", s.pings.size(), "zanNum", s.zans.size(), "userId", hide ? 0 : a.id,
                "nickName", hide ? "匿名用户" : a.nickName, "ymCode", hide ? "" : a.ymCode, "ymMemo", hide ? "" : a.ymMemo,
                "avatar", hide ? "" : a.avatar,
                "hasZan", s.zans.contains(vid) ? 1 : 0, "circleId", c == null ? 0 : c.id, "circleName", c == null ? "" : c.name,
                "circleMemo", c == null ? "" : c.memo, "circleImage", c == null ? "" : c.image,
                "isOwner", vid == s.userId ? 1 : 0, "isAdmin", role(c, vid) >= 1 ? 1 : 0);
    }

    // ---- circles

    private Object createCircle(Req r) {
        User u = me(r);
        String name = r.param("name").trim();
        int catalog = r.intParam("catalog", 0), maxNum = r.intParam("maxNum", 0), price = r.intParam("price", 0);
        if (name.isEmpty()) throw new Fail("圈子名称不能为空");
        if (circles.values().stream().anyMatch(c -> c.name.equals(name))) throw new Fail("圈子名称已存在");
        if (maxNum < 2) throw new Fail("圈子人数不能小于2");
        if (catalog < 0 || catalog > 3) throw new Fail("圈子期限错误");
        if (price < 0) throw new Fail("圈子价格不能为负数");
        Circle c = new Circle();
        c.id = ++seq;
        c.createId = u.id;
        c.name = name;
        c.image = r.param("image");
        c.memo = r.param("memo");
        c.catalog = catalog;
        c.maxNum = maxNum;
        c.price = price;
        Calendar end = Calendar.getInstance();
        end.add(catalog == 0 ? Calendar.DATE : catalog == 1 ? Calendar.MONTH : Calendar.YEAR, catalog == 1 ? 6 : 1);
        c.validate = catalog == 3 ? "永久" : new SimpleDateFormat("yyyy-MM-dd").format(end.getTime());
        Member owner = new Member();
        owner.role = 2;
        c.members.put(u.id, owner);
        circles.put(c.id, c);
        return "";
    }

    private Object join(Req r) {
        User u = me(r);
        Circle c = circle(r);
        if (c.members.containsKey(u.id)) throw new Fail("你已经是圈子成员");
        if (c.members.size() >= c.maxNum) throw new Fail("圈子人数已满");
        pay(u, c.price, "加入圈子" + c.name);
        if (c.price > 0) {
            User owner = users.get(c.createId);
            owner.incomeMoney += c.price;
            owner.income.add(new Row(c.price, u.nickName + "加入圈子" + c.name));
        }
        c.members.put(u.id, new Member());
        msg(c.createId, 300, u, u.nickName + "加入了圈子" + c.name, "joinCircle", c.id);
        return "";
    }

    private Object circleList(User v, Predicate<Circle> filter) {
        List<Circle> l = list(circles.values(), filter);
        Collections.reverse(l);
        return l.stream().map(c -> circle(c, v)).collect(Collectors.toList());
    }

    private Map<String, Object> circle(Circle c, User v) {
        User o = users.get(c.createId);
        return map("id", c.id, "name", c.name, "image", c.image, "catalog", c.catalog, "price", c.price,
                "roleId", role(c, v == null ? -1 : v.id), "createId", c.createId, "createTime", c.time, "validate", c.validate,
                "maxNum", c.maxNum, "memo", c.memo, "createName", o.nickName, "createAvatar", o.avatar, "createCode", o.ymCode);
    }

    // ---- dates

    private static String datingTime(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setLenient(false);
        try {
            return f.format(f.parse(text));
        } catch (ParseException e) {
            throw new Fail("约会时间格式错误");
        }
    }

    private Object createDate(Req r) {
        User u = me(r), to = user(r.longParam("userId"));
        if (to == u) throw new Fail("你不能邀约自己");
        int money = r.intParam("money", 0);
        if (money <= 0) throw new Fail("请选择诚意金");
        Dating d = new Dating();
        d.dating = datingTime(r.param("dating"));
        pay(u, money, "邀约" + to.nickName + "的诚意金");
        d.id = ++seq;
        d.from = u.id;
        d.to = to.id;
        d.money = money;
        d.updated = d.id;
        dates.put(d.id, d);
        msg(to.id, 1000, u, u.nickName + "向你发出了邀约", "createDate", d.id);
        return "";
    }

    private void change(Dating d, int status) {
        d.status = status;
        d.updateTime = now();
        d.updated = ++seq;
    }

    private void refund(Dating d) {
        User u = users.get(d.from);
        u.balance += d.money;
        u.outcome.add(new Row(-d.money, "退回邀约诚意金"));
    }

    /** An invitation not accepted before its time is over: status 5, the money goes back. */
    private void expire(Dating d) {
        try {
            if (d.status == 0 && new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(d.dating).before(new Date())) {
                change(d, 5);
                refund(d);
                msg(d.from, 1000, null, "邀约已超时，诚意金已退回", "dateOutOf", d.id);
            }
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> date(Dating d, User u) {
        User o = users.get(d.from == u.id ? d.to : d.from);
        return map("dateId", d.id, "userAvatar", o.avatar, "userName", o.nickName, "ymCode", o.ymCode,
                "dateTime", d.dating, "money", d.money, "createTime", d.time, "updateTime", d.updateTime,
                "flag", d.from == u.id ? 0 : 1, "reason", d.reason, "status", d.status);
    }

    // ---- orders

    private String order(Req r) {
        User u = me(r);
        int card = r.intParam("cardId", -1);
        if (card < 0 || card >= CARDS.length) throw new Fail("充值卡不存在");
        Order o = new Order();
        o.userId = u.id;
        o.money = CARDS[card];
        String no = "NS" + (++seq);
        orders.put(no, o);
        return "out_trade_no=" + no + "&total_amount=" + o.money + ".00&subject=充值" + o.money + "元";
    }
}
