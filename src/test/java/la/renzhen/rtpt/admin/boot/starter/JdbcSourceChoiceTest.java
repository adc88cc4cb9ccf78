/*
 * Builds only DataSourceAutoConfiguration and the starter's auto-configuration in an
 * ApplicationContextRunner. It then reads the JDBC source's private template field to see which
 * DataSource the source ended up on. There are three cases: an application DataSource bean,
 * spring.datasource settings copied into a Druid pool, and a key outside the prefix that leaves no
 * source.
 */
package la.renzhen.rtpt.admin.boot.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

import la.renzhen.rtpt.admin.source.CenterConfigurationSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Which connection the JDBC source takes when rtpt.admin.jdbc.url is not set, and when the
 * rtpt.admin.jdbc prefix turns it on.
 */
class JdbcSourceChoiceTest {
    static final String URL = "jdbc:mariadb://localhost:3306/rtpt";

    ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(
            AutoConfigurations.of(DataSourceAutoConfiguration.class, CenterServerAutoConfiguration.class));

    @Test
    void reusesDataSourceOfApplication() {
        DataSource dataSource = new DriverManagerDataSource(URL, "rtpt", "rtpt");
        // With a DataSource bean present, the rtpt.admin.jdbc prefix turns the source on and the
        // very same bean instance is used.
        runner.withBean(DataSource.class, () -> dataSource)
                .withPropertyValues("rtpt.admin.jdbc.max-active=4")
                .run(context -> assertThat(dataSourceOf(context.getBean(CenterConfigurationSource.class))).isSameAs(dataSource));
    }

    @Test
    void copiesSpringDatasourceSettings() {
        // There is no url under rtpt.admin.jdbc, so the Druid pool takes its url and credentials
        // from spring.datasource while maxActive 4 still comes from the rtpt prefix.
        runner.withPropertyValues("rtpt.admin.jdbc.maxActive=4", "spring.datasource.url=" + URL,
                        "spring.datasource.username=rtpt", "spring.datasource.password=rtpt")
                .run(context -> {
                    CenterConfigurationSource source = context.getBean(CenterConfigurationSource.class);
                    DruidDataSource druid = (DruidDataSource) dataSourceOf(source);
                    assertThat(druid.getUrl()).isEqualTo(URL);
                    assertThat(druid.getMaxActive()).isEqualTo(4);
                    // loadAll on master with an empty prefix runs a real query over the pool.
                    assertThat(source.loadAll("master", "")).isNotNull();
                });
    }

    @Test
    void noSourceWithoutItsPrefix() {
        // rtpt.admin.jdbc-url sits beside the prefix rtpt.admin.jdbc, not under it, so the prefix
        // condition fails and startup stops with no source bean.
        runner.withPropertyValues("rtpt.admin.jdbc-url=" + URL, "spring.datasource.url=" + URL)
                .run(context -> assertThat(context.getStartupFailure())
                        .hasRootCauseInstanceOf(NoSuchBeanDefinitionException.class));
    }

    static DataSource dataSourceOf(CenterConfigurationSource source) {
        // Reads the private template field by reflection, so this breaks if the source renames
        // that field or stops holding a JdbcTemplate there.
        return ((JdbcTemplate) ReflectionTestUtils.getField(source, "template")).getDataSource();
    }
}
