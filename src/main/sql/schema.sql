-- Navigo database schema (PostgreSQL). Load it into an empty database:
--   psql -d navigo -f src/main/sql/schema.sql

-- people and employees --------------------------------------------------------

create table db_d_persons (
    id serial primary key,
    name text,
    second_name text,
    surname text,
    title_before text,
    title_after text,
    phone text,
    mobile_phone text,
    comment text,
    email text,
    street text,
    number text,
    city text,
    zip_code text,
    salutation text,
    state text,
    name_day_month integer,
    name_day_day integer,
    date_of_birth date,
    deleted boolean not null default false,
    time_of_change timestamp default now()
);

create table db_d_employees (
    person_id integer primary key references db_d_persons(id),
    login text not null unique,
    password text,
    active boolean not null default true,
    shortcut text
);

create table db_d_groups_of_employees (
    id serial primary key,
    shortcut text,
    name text,
    comment text,
    parent_id integer references db_d_groups_of_employees(id)
);

create table db_x_employees_groups_of_employees (
    employee_id integer not null references db_d_employees(person_id),
    group_id integer not null references db_d_groups_of_employees(id),
    primary key (employee_id, group_id)
);

-- rights: each right that the code checks by name; id 17 is read by id in User.hasAccountRights
create table db_c_rights_descriptions (
    id integer primary key,
    description text not null unique,
    displayed_description text
);

insert into db_c_rights_descriptions (id, description) values
    (1, 'SUPERUSER'),
    (2, 'superuser'),
    (3, 'can change rights'),
    (4, 'can be account'),
    (5, 'can change actions of subalterns'),
    (6, 'can change contact groups'),
    (7, 'can change finishing date of job'),
    (8, 'can change firms costs per unit'),
    (9, 'can change job types costs per unit'),
    (10, 'can change outcome categories'),
    (11, 'can create jobs'),
    (12, 'can edit rewards of accounts'),
    (13, 'can open job'),
    (14, 'can pay rewards of brigadiers'),
    (15, 'can see all worksheets'),
    (16, 'can see money in jobs'),
    (17, 'can be account of jobs managed by this group'),
    (18, 'can see private notes of subalterns'),
    (19, 'can see public contacts'),
    (20, 'can see rewards of accounts'),
    (21, 'can see sensitive notes'),
    (22, 'can see statistics'),
    (23, 'can see worksheets of subalterns'),
    (24, 'can set partial accounts'),
    (25, 'can split incomming invoice entry'),
    (26, 'employees per job data supervisor'),
    (27, 'is invoices supervisor'),
    (28, 'overhead outcomes supervisor');

update db_c_rights_descriptions set displayed_description = description;

create table db_x_rights_groups_of_employees (
    right_id integer not null references db_c_rights_descriptions(id),
    group_id integer not null references db_d_groups_of_employees(id),
    primary key (right_id, group_id)
);

-- system ----------------------------------------------------------------------

create table db_h_system_properties (
    system_version text,
    instance_name text,
    active_firm_id integer,
    invoices_due_date_difference integer default 14,
    outgoing_invoices_alert_shift integer default 7,
    privileged_ip text,
    smtp_host text default 'localhost',
    smtp_authorised boolean not null default false,
    smtp_name text,
    smtp_password text,
    self_mail_address text default 'navigo@localhost'
);

insert into db_h_system_properties (system_version, instance_name, privileged_ip) values ('1.0', 'Navigo', '127.0.0.1');

create table db_h_installed_modules (
    name text primary key
);

insert into db_h_installed_modules (name) values
    ('invoices'), ('statistics'), ('cash_book'), ('incomming_invoices'), ('brigadier_rewards'), ('attendance');

create table db_h_request_history (
    user_id integer not null,
    url text not null,
    request text
);

-- contact groups --------------------------------------------------------------

create table db_d_contact_groups (
    id serial primary key,
    name text,
    comment text,
    parent_id integer references db_d_contact_groups(id),
    protected boolean not null default false
);

create table db_x_groups_of_employees_contact_groups (
    employee_group_id integer not null references db_d_groups_of_employees(id),
    contact_group_id integer not null references db_d_contact_groups(id),
    primary key (employee_group_id, contact_group_id)
);

create table db_x_firms_contact_groups (
    firm_id integer not null,
    group_id integer not null references db_d_contact_groups(id),
    primary key (firm_id, group_id)
);

create table db_x_persons_contact_groups (
    person_id integer not null references db_d_persons(id),
    group_id integer not null references db_d_contact_groups(id),
    primary key (person_id, group_id)
);

create table db_x_addresses_contact_groups (
    address_id integer not null,
    group_id integer not null references db_d_contact_groups(id),
    primary key (address_id, group_id)
);

-- action types, job types and their prices -----------------------------------

create table db_c_action_types (
    id serial primary key,
    name text,
    description text,
    parent_id integer,
    unit_type text,
    active boolean not null default true,
    sort integer,
    cost_per_unit numeric(12,2),
    overhead_cost_per_unit numeric(12,2)
);

create table db_c_job_types (
    id serial primary key,
    name text,
    comment text,
    active boolean not null default true
);

create table db_d_job_types_costs_per_unit (
    job_type_id integer not null references db_c_job_types(id),
    type_id integer not null references db_c_action_types(id),
    cost_per_unit numeric(12,2)
);

-- outcome categories: db_h_outcome_category_families holds each category with each of its
-- ancestors (parent, child), kept by a trigger
create table db_d_outcome_categories (
    id serial primary key,
    name text,
    parent_id integer
);

create table db_h_outcome_category_families (
    parent integer not null,
    child integer not null
);

create function outcome_category_families_insert() returns trigger as $$
begin
    insert into db_h_outcome_category_families (parent, child)
        with recursive ancestors(id) as (
            select new.parent_id
            union
            select c.parent_id from db_d_outcome_categories c, ancestors a where c.id = a.id and c.parent_id is not null
        )
        select id, new.id from ancestors where id in (select id from db_d_outcome_categories);
    return new;
end;
$$ language plpgsql;

create trigger outcome_category_families_insert after insert on db_d_outcome_categories
    for each row execute procedure outcome_category_families_insert();

-- our data printed on outgoing invoices ----------------------------------------

create table db_d_outgoing_invoices_our_data (
    id serial primary key,
    name text,
    company_id text,
    vat_number text,
    bank_account text,
    info text,
    street text,
    number text,
    city text,
    zip_code text,
    state text,
    comment text,
    iban text,
    default_value boolean not null default false
);

-- contacts: firms, their addresses and persons ----------------------------------

create table db_d_firms (
    id serial primary key,
    name text,
    shortcut text,
    vat_number text,
    company_id text,
    bank_account text,
    web text,
    email text,
    comment text,
    default_account integer references db_d_employees(person_id),
    document_root text,
    iban text,
    registered_address integer,
    mail_address integer,
    deleted boolean not null default false,
    time_of_change timestamp default now()
);

create table db_d_addresses (
    id serial primary key,
    firm_id integer references db_d_firms(id),
    name text,
    street text,
    number text,
    city text,
    zip_code text,
    state text,
    phone text,
    other_phone text,
    fax text,
    web text,
    email text,
    deleted boolean not null default false
);

create table db_x_persons_firms (
    firm_id integer not null references db_d_firms(id),
    person_id integer not null references db_d_persons(id),
    grade text,
    department text,
    phone text,
    mobile_phone text,
    other_phone text,
    fax text,
    email text
);

create table db_x_persons_addresses (
    person_id integer not null references db_d_persons(id),
    address_id integer not null references db_d_addresses(id)
);

create table db_d_firms_costs_per_unit (
    firm_id integer not null references db_d_firms(id),
    type_id integer not null references db_c_action_types(id),
    cost_per_unit numeric(12,2)
);

create table db_d_budget_commisions (
    firm_id integer not null references db_d_firms(id),
    commision numeric(12,2)
);

-- time_of_change follows each change of a firm or a person (CSVContacts exports what changed since)
create function set_time_of_change() returns trigger as $$
begin
    new.time_of_change := now();
    return new;
end;
$$ language plpgsql;

create trigger firms_time_of_change before update on db_d_firms
    for each row execute procedure set_time_of_change();
create trigger persons_time_of_change before update on db_d_persons
    for each row execute procedure set_time_of_change();

-- the lower-cased text of each firm, person and address that SearchContacts and SearchFirms match
create view db_h_contacts_dumb_fulltext as
    select lower(concat_ws(' ', name, shortcut, vat_number, company_id, email, web, comment)) as text,
           id as firm_id, null::integer as person_id, null::integer as address_id
      from db_d_firms
    union all
    select lower(concat_ws(' ', title_before, name, second_name, surname, title_after, email, phone, mobile_phone,
                           street, city, comment)),
           null, id, null
      from db_d_persons
    union all
    select lower(concat_ws(' ', name, street, number, city, zip_code, state, phone, other_phone, email, web)),
           firm_id, null, id
      from db_d_addresses;

-- jobs ------------------------------------------------------------------------------

create table db_d_jobs (
    id serial primary key,
    parent_id integer references db_d_jobs(id),
    firm_id integer references db_d_firms(id),
    account_id integer references db_d_employees(person_id),
    name text,
    comment text,
    type_id integer references db_c_job_types(id),
    protected boolean not null default false,
    person_id integer references db_d_persons(id),
    address_id integer references db_d_addresses(id),
    finished boolean not null default false,
    finished_by integer,
    finish_time timestamp,
    document_root text,
    set_up_by integer,
    set_up_time timestamp default now()
);

-- jobs are named year/number
create table db_h_job_numbers (
    job_id integer primary key references db_d_jobs(id),
    year smallint not null,
    number integer not null,
    unique (year, number)
);

-- gives the job the next number of that year
create function assign_number_to_job(job integer, job_year smallint) returns integer as $$
declare
    next_number integer;
begin
    lock table db_h_job_numbers in exclusive mode;
    select coalesce(max(number), 0) + 1 into next_number from db_h_job_numbers where year = job_year;
    insert into db_h_job_numbers (job_id, year, number) values (job, job_year, next_number);
    return next_number;
end;
$$ language plpgsql;

-- each job with each of its ancestors through the parent links
create view db_h_job_families as
    with recursive f(parent, child) as (
        select parent_id, id from db_d_jobs where parent_id is not null
        union
        select j.parent_id, f.child from f, db_d_jobs j where j.id = f.parent and j.parent_id is not null
    )
    select parent, child from f;

-- each group of employees with each of its ancestors through the parent links
create view db_h_group_families as
    with recursive f(parent, child) as (
        select parent_id, id from db_d_groups_of_employees where parent_id is not null
        union
        select g.parent_id, f.child from f, db_d_groups_of_employees g where g.id = f.parent and g.parent_id is not null
    )
    select parent, child from f;

create table db_x_groups_of_employees_jobs (
    group_id integer not null references db_d_groups_of_employees(id),
    job_id integer not null references db_d_jobs(id),
    primary key (group_id, job_id)
);

create table db_c_job_category_groups (
    id serial primary key,
    name text
);

create table db_d_job_categories (
    id serial primary key,
    group_id integer references db_c_job_category_groups(id),
    name text,
    comment text
);

create table db_x_job_categories_jobs (
    job_id integer not null references db_d_jobs(id),
    category_id integer not null references db_d_job_categories(id)
);

create table db_d_job_attribute_names (
    id serial primary key,
    name text
);

create table db_x_job_attributes_job_types (
    attribute_id integer not null references db_d_job_attribute_names(id),
    type_id integer not null references db_c_job_types(id)
);

create table db_x_job_attributes_data (
    attribute_id integer not null references db_d_job_attribute_names(id),
    job_id integer not null references db_d_jobs(id),
    data text
);

create table db_d_partial_accounts (
    account_id integer not null references db_d_employees(person_id),
    job_id integer not null references db_d_jobs(id),
    percents numeric(5,2),
    primary key (account_id, job_id)
);

create table db_d_employees_per_job_data (
    id serial primary key,
    job_id integer not null references db_d_jobs(id),
    person_id integer references db_d_persons(id),
    group_name text,
    value numeric(12,2),
    paid boolean not null default false,
    pay_time timestamp
);

create table db_d_expected_incomes (
    id serial primary key,
    job_id integer references db_d_jobs(id),
    amount numeric(12,2),
    description text,
    comment text,
    date date
);

create table db_d_expected_expencies (
    id serial primary key,
    job_id integer references db_d_jobs(id),
    amount numeric(12,2),
    description text,
    comment text,
    date date
);

-- actions done on jobs ------------------------------------------------------------

create table db_d_actions (
    id serial primary key,
    job_id integer references db_d_jobs(id),
    time timestamp,
    type_id integer references db_c_action_types(id),
    description text,
    comment text,
    amount_of_units numeric(12,2),
    unit_type text,
    cost_per_unit numeric(12,2),
    overhead_cost_per_unit numeric(12,2),
    performed_by integer references db_d_employees(person_id)
);

create table db_d_jobs_pre_paid_actions (
    job_id integer not null references db_d_jobs(id),
    action_type_id integer not null references db_c_action_types(id),
    amount_of_units numeric(12,2),
    price numeric(12,2),
    cost_per_unit numeric(12,2)
);

-- the lower-cased text that the searches of jobs and actions match
create view db_h_jobs_dumb_fulltext as
    select j.id as job_id,
           lower(concat_ws(' ', n.year, n.number, j.name, j.comment, f.name, f.shortcut)) as text
      from db_d_jobs j
      left join db_h_job_numbers n on n.job_id = j.id
      left join db_d_firms f on f.id = j.firm_id;

create view db_h_actions_dumb_fulltext as
    select id as action_id, lower(concat_ws(' ', description, comment, unit_type)) as text from db_d_actions;

-- tasks and diary -------------------------------------------------------------------

create table db_d_tasks (
    id serial primary key,
    parent_id integer references db_d_tasks(id),
    name text,
    comment text,
    priority integer,
    deadline timestamp,
    expected_amount_of_units numeric(12,2),
    expected_type integer,
    firm_id integer,
    job_id integer,
    assigned_group integer,
    assigned_person integer,
    assigned_by integer,
    time_of_assignment timestamp,
    accepted boolean not null default false,
    changed boolean not null default false,
    finished boolean not null default false,
    finished_by integer,
    finished_succesfully boolean not null default false,
    completion_time timestamp,
    time_of_change timestamp default now()
);

create trigger tasks_time_of_change before update on db_d_tasks
    for each row execute procedure set_time_of_change();

-- each task with each employee who can see it (can_see): who assigned it, who it is assigned to,
-- and the members of the group it is assigned to
create view w_r_tasks as
    select t.*, t.assigned_by as can_see from db_d_tasks t where t.assigned_by is not null
    union
    select t.*, t.assigned_person from db_d_tasks t where t.assigned_person is not null
    union
    select t.*, x.employee_id from db_d_tasks t, db_x_employees_groups_of_employees x where x.group_id = t.assigned_group;

create table db_d_diary (
    id serial primary key,
    person_id integer references db_d_persons(id),
    firm_id integer,
    job_id integer,
    private boolean not null default false,
    sensitive boolean not null default false,
    text text,
    date timestamp
);

-- numbers of invoices, orders and cash book entries are integers; these read them as text for the
-- zero-padded display numbers (substring(n.year,3,2) || ... char_length(n.number) ...)
create function char_length(integer) returns integer as $$ select char_length($1::text) $$ language sql immutable;
create function "substring"(integer, integer, integer) returns text as $$ select substring($1::text, $2, $3) $$ language sql immutable;

-- outgoing invoices ------------------------------------------------------------------

create table db_c_outgoing_invoice_types (
    id serial primary key,
    name text,
    comment text,
    with_vat boolean not null default true,
    default_value boolean not null default false
);

insert into db_c_outgoing_invoice_types (name, comment, with_vat, default_value) values
    ('Invoice', 'tax document', true, true),
    ('Advance invoice', 'asks for a deposit', false, false);

create table db_c_outgoing_invoice_entry_types (
    id serial primary key,
    number integer,
    name text,
    vat numeric(5,2)
);

insert into db_c_outgoing_invoice_entry_types (number, name, vat) values (1, 'Work', 21), (2, 'Material', 21);

create table db_h_active_vat_values (
    value numeric(5,2) primary key,
    default_value boolean not null default false
);

insert into db_h_active_vat_values (value, default_value) values (21, true), (12, false), (0, false);

create table db_h_outgoing_invoice_currencies (
    id serial primary key,
    name text,
    shortcut text
);

create table db_h_outgoing_invoice_languages (
    id serial primary key,
    name text,
    shortcut text
);

insert into db_h_outgoing_invoice_currencies (name, shortcut) values ('Czech crown', 'CZK'), ('Euro', 'EUR');
insert into db_h_outgoing_invoice_languages (name, shortcut) values ('Czech', 'cs'), ('English', 'en');

create table db_h_outgoing_invoice_type_translations (
    language_id integer references db_h_outgoing_invoice_languages(id),
    type_id integer references db_c_outgoing_invoice_types(id),
    name text
);

insert into db_h_outgoing_invoice_type_translations (language_id, type_id, name) values
    (1, 1, 'Faktura'), (1, 2, 'Zálohová faktura'), (2, 1, 'Invoice'), (2, 2, 'Advance invoice');

create table db_d_outgoing_invoices (
    id serial primary key,
    type_id integer references db_c_outgoing_invoice_types(id),
    job_id integer references db_d_jobs(id),
    created_by integer,
    creation_date date,
    tax_date date,
    due_date date,
    comment text,
    ending_comment text,
    finishing_comment text,
    our_name text,
    our_info text,
    our_vat_number text,
    our_company_id text,
    our_bank_account text,
    our_iban text,
    our_street text,
    our_number text,
    our_city text,
    our_zip_code text,
    our_state text,
    consumer_id integer references db_d_firms(id),
    consumer_name text,
    consumer_company_id text,
    consumer_vat_number text,
    consumer_bank_account text,
    consumer_iban text,
    consumer_registered_street text,
    consumer_registered_number text,
    consumer_registered_city text,
    consumer_registered_zip_code text,
    consumer_registered_state text,
    consumer_mail_street text,
    consumer_mail_number text,
    consumer_mail_city text,
    consumer_mail_zip_code text,
    consumer_mail_state text,
    deposit_description text,
    deposit_amount numeric(12,2),
    deposit_vat numeric(5,2),
    paid_deposit numeric(12,2),
    payed_with_cash boolean not null default false,
    currency_id integer references db_h_outgoing_invoice_currencies(id),
    conversion numeric(12,4) default 1,
    language_id integer references db_h_outgoing_invoice_languages(id),
    paid boolean not null default false,
    accepted boolean not null default false,
    settlement numeric(12,2)
);

create table db_d_outgoing_invoice_entries (
    id serial primary key,
    invoice_id integer not null references db_d_outgoing_invoices(id),
    type_id integer references db_c_outgoing_invoice_entry_types(id),
    order_number integer,
    description text,
    price numeric(12,2),
    vat numeric(5,2)
);

create table db_h_outgoing_invoice_numbers (
    invoice_id integer primary key references db_d_outgoing_invoices(id),
    year integer not null,
    series_number integer not null,
    number integer not null
);

-- gives the invoice the next number of its year and series; an invoice without a year or a series
-- (a negative one) stays without a number
create function assign_number_to_outgoing_invoice(invoice integer, invoice_year integer, series integer) returns integer as $$
declare
    next_number integer;
begin
    if invoice_year < 0 or series < 0 then
        return null;
    end if;
    lock table db_h_outgoing_invoice_numbers in exclusive mode;
    select coalesce(max(number), 0) + 1 into next_number from db_h_outgoing_invoice_numbers
        where year = invoice_year and series_number = series;
    insert into db_h_outgoing_invoice_numbers (invoice_id, year, series_number, number)
        values (invoice, invoice_year, series, next_number);
    return next_number;
end;
$$ language plpgsql;

-- the lower-cased text of each outgoing invoice that ShowOutgoingInvoices matches
create view db_h_outgoing_invoices_dumb_fulltext as
    select i.id as invoice_id,
           lower(concat_ws(' ', i.consumer_name, i.comment, i.ending_comment,
                           (select string_agg(e.description, ' ') from db_d_outgoing_invoice_entries e where e.invoice_id = i.id))) as text
      from db_d_outgoing_invoices i;

-- incoming invoices -------------------------------------------------------------------

create table db_d_incomming_invoices (
    id serial primary key,
    firm_id integer references db_d_firms(id),
    text text,
    variable_symbol text,
    tax_date date,
    due_date date,
    creation_date date default now(),
    price numeric(12,2),
    price_with_vat numeric(12,2),
    job_id integer references db_d_jobs(id),
    job_string text,
    correction_requested boolean not null default false,
    authorised boolean not null default false,
    paid boolean not null default false,
    paid_amount numeric(12,2),
    paid_comment text,
    settlement numeric(12,2),
    comment text
);

create table db_d_incomming_invoice_entries (
    id serial primary key,
    invoice_id integer not null references db_d_incomming_invoices(id),
    text text,
    price numeric(12,2),
    price_with_vat numeric(12,2),
    job_string text,
    job_id integer references db_d_jobs(id),
    category_id integer references db_d_outcome_categories(id),
    accounting_date date,
    authorised boolean not null default false,
    authorised_by integer,
    date_of_authorisation timestamp
);

create table db_d_authorised_invoice_amounts (
    id serial primary key,
    invoice_id integer not null references db_d_incomming_invoices(id),
    job_id integer references db_d_jobs(id),
    amount numeric(12,2),
    comment text,
    authorised_by integer,
    date_of_authorisation timestamp
);

create table db_h_incomming_invoice_jobs (
    invoice_id integer not null references db_d_incomming_invoices(id),
    job_id integer not null references db_d_jobs(id)
);

create table db_h_incomming_invoice_numbers (
    invoice_id integer primary key references db_d_incomming_invoices(id),
    year integer not null,
    number integer not null
);

create function assign_number_to_incomming_invoice(invoice integer, invoice_year integer) returns integer as $$
declare
    next_number integer;
begin
    lock table db_h_incomming_invoice_numbers in exclusive mode;
    select coalesce(max(number), 0) + 1 into next_number from db_h_incomming_invoice_numbers where year = invoice_year;
    insert into db_h_incomming_invoice_numbers (invoice_id, year, number) values (invoice, invoice_year, next_number);
    return next_number;
end;
$$ language plpgsql;

-- incoming invoices as imported from the bookkeeping's exports (IncommingInvoicesImporter)
create table db_h_incomming_invoices (
    id serial primary key,
    money_id text,
    supplier text,
    description text,
    amount numeric(12,2),
    job_id integer,
    date date
);

-- kept by a trigger: the importer empties it and touches each imported row to fill it again
create table db_h_incomming_invoices_dumb_fulltext (
    invoice_id integer not null,
    text text
);

create function incomming_invoices_fulltext() returns trigger as $$
begin
    delete from db_h_incomming_invoices_dumb_fulltext where invoice_id = new.id;
    insert into db_h_incomming_invoices_dumb_fulltext (invoice_id, text)
        values (new.id, lower(concat_ws(' ', new.money_id, new.supplier, new.description)));
    return new;
end;
$$ language plpgsql;

create trigger incomming_invoices_fulltext after insert or update on db_h_incomming_invoices
    for each row execute procedure incomming_invoices_fulltext();

-- orders ----------------------------------------------------------------------------------

create table db_d_orders (
    id serial primary key,
    job_id integer references db_d_jobs(id),
    created_by integer,
    creation_date date,
    delivery_date date,
    text text,
    price numeric(12,2),
    our_name text,
    our_info text,
    our_company_id text,
    our_vat_number text,
    our_bank_account text,
    our_iban text,
    our_street text,
    our_number text,
    our_zip_code text,
    our_city text,
    our_state text,
    supplier_id integer references db_d_firms(id),
    supplier_name text,
    supplier_company_id text,
    supplier_vat_number text,
    supplier_bank_account text,
    supplier_iban text,
    supplier_registered_street text,
    supplier_registered_number text,
    supplier_registered_city text,
    supplier_registered_zip_code text,
    supplier_registered_state text,
    supplier_mail_street text,
    supplier_mail_number text,
    supplier_mail_city text,
    supplier_mail_zip_code text,
    supplier_mail_state text
);

create table db_h_order_numbers (
    order_id integer primary key references db_d_orders(id),
    year integer not null,
    number integer not null
);

create function assign_number_to_order(ord integer, order_year integer) returns integer as $$
declare
    next_number integer;
begin
    lock table db_h_order_numbers in exclusive mode;
    select coalesce(max(number), 0) + 1 into next_number from db_h_order_numbers where year = order_year;
    insert into db_h_order_numbers (order_id, year, number) values (ord, order_year, next_number);
    return next_number;
end;
$$ language plpgsql;

-- each order with each employee who can see it (can_see): who created it, the account of its job,
-- and those with the right "can see money in jobs"
create view w_see_orders as
    select o.*, o.created_by as can_see from db_d_orders o where o.created_by is not null
    union
    select o.*, j.account_id from db_d_orders o, db_d_jobs j where j.id = o.job_id and j.account_id is not null
    union
    select o.*, x.employee_id from db_d_orders o, db_x_employees_groups_of_employees x, db_x_rights_groups_of_employees r,
           db_c_rights_descriptions d
     where r.group_id = x.group_id and d.id = r.right_id and d.description in ('can see money in jobs', 'SUPERUSER');

-- the lower-cased text of each order that ShowOrders matches
create view db_h_orders_dumb_fulltext as
    select id as order_id, lower(concat_ws(' ', text, supplier_name, supplier_company_id, supplier_registered_city)) as text
      from db_d_orders;

-- cash book ---------------------------------------------------------------------------------

create table db_d_cash_book (
    id serial primary key,
    creation_date date,
    tax_date date,
    accounting_date date,
    income numeric(12,2),
    income_with_vat numeric(12,2),
    expense numeric(12,2),
    expense_with_vat numeric(12,2),
    job_string text,
    job_id integer references db_d_jobs(id),
    supplier integer references db_d_firms(id),
    text text,
    type text,
    category_id integer references db_d_outcome_categories(id),
    assigned_person integer,
    authorised boolean not null default false,
    overhead boolean not null default false,
    deleted boolean not null default false,
    changed_by integer
);

create table db_d_authorised_cash_book_amounts (
    id serial primary key,
    cash_book_id integer not null references db_d_cash_book(id),
    job_id integer references db_d_jobs(id),
    amount numeric(12,2),
    comment text,
    authorised_by integer,
    date_of_authorisation timestamp,
    changed_by integer
);

create table db_h_cash_book_numbers (
    cash_book_id integer primary key references db_d_cash_book(id),
    year integer not null,
    number integer not null
);

create function assign_number_to_cash_book_entry(entry integer, entry_year integer) returns integer as $$
declare
    next_number integer;
begin
    lock table db_h_cash_book_numbers in exclusive mode;
    select coalesce(max(number), 0) + 1 into next_number from db_h_cash_book_numbers where year = entry_year;
    insert into db_h_cash_book_numbers (cash_book_id, year, number) values (entry, entry_year, next_number);
    return next_number;
end;
$$ language plpgsql;

-- budgets --------------------------------------------------------------------------------------

create table db_d_budgets (
    id serial primary key,
    parent_id integer references db_d_budgets(id),
    job_id integer references db_d_jobs(id),
    name text,
    comment text,
    customer_comment text,
    final boolean not null default false,
    approved boolean not null default false,
    print_sums boolean not null default false,
    creation_date timestamp
);

create table db_d_budget_internals (
    id serial primary key,
    budget_id integer not null references db_d_budgets(id),
    position integer,
    final boolean not null default false,
    description text,
    comment text,
    changed_by integer
);

create table db_d_budget_internal_rows (
    id serial primary key,
    internals_id integer not null references db_d_budget_internals(id),
    position integer,
    action_type_id integer,
    description text,
    amount_of_units numeric(12,2),
    cost_per_unit numeric(12,2),
    final_price numeric(12,2),
    comment text,
    changed_by integer
);

create table db_d_budget_externals (
    id serial primary key,
    budget_id integer not null references db_d_budgets(id),
    position integer,
    final boolean not null default false,
    description text,
    comment text,
    changed_by integer,
    standard_commision numeric(12,2)
);

create table db_d_budget_external_rows (
    id serial primary key,
    externals_id integer not null references db_d_budget_externals(id),
    position integer,
    description text,
    ok boolean not null default false,
    cost_per_unit numeric(12,2),
    number_of_units numeric(12,2),
    commision numeric(12,2),
    comment text,
    changed_by integer
);

-- rewards -----------------------------------------------------------------------------------------

create table db_d_account_rewards (
    id serial primary key,
    account_id integer references db_d_employees(person_id),
    total_profit_consumed numeric(12,2),
    total_profit_without_actions_consumed numeric(12,2),
    amount_of_money numeric(12,2),
    total_money_before numeric(12,2),
    total_profit_before numeric(12,2),
    total_profit_without_actions_before numeric(12,2),
    comment text,
    date_of_reward timestamp,
    approved_by integer
);

create table db_d_account_reward_percents (
    account_id integer primary key references db_d_employees(person_id),
    total_profit_percent numeric(5,2),
    total_profit_without_actions_percent numeric(5,2)
);

create table db_d_brigadier_rewards (
    id serial primary key,
    pin text,
    name text,
    surname text,
    units numeric(12,2),
    unit_price numeric(12,2),
    comment text,
    job_id integer references db_d_jobs(id),
    creation_date timestamp,
    paid boolean not null default false,
    paid_by_id integer,
    pay_time timestamp
);

create function null_to_zero(numeric) returns numeric as $$ select coalesce($1, 0) $$ language sql immutable;
create function null_to_number(numeric, numeric) returns numeric as $$ select coalesce($1, $2) $$ language sql immutable;

-- mail ---------------------------------------------------------------------------------------------

-- who is told of what by mail: type 'finished_job_announce' gets a message for each job finished
create table db_h_email_addresses (
    type text not null,
    address text not null
);

-- what each job has brought and cost -----------------------------------------------------------------

-- the number of outgoing invoices of each job
create view db_h_jobs_invoices as
    select j.id as job_id, (select count(*) from db_d_outgoing_invoices i where i.job_id = j.id) as number_of_invoices
      from db_d_jobs j;

-- each job's incomes and expenses: outgoing and incoming invoices, the cash book, rewards of externists
-- and brigadiers, the costs of its actions, and what is left to its account after the partial accounts
create view db_h_jobs_statistics as
    select j.id as job_id,
        (select sum(e.price * i.conversion) from db_d_outgoing_invoices i, db_d_outgoing_invoice_entries e
          where e.invoice_id = i.id and i.job_id = j.id) as invoices_income,
        (select sum(price) from db_d_incomming_invoice_entries where authorised = true and job_id = j.id) as invoices_expense,
        (select sum(amount) from db_d_authorised_cash_book_amounts where job_id = j.id) as cashbook_expense,
        (select sum(value) from db_d_employees_per_job_data where job_id = j.id) as rewards,
        (select sum(units * unit_price) from db_d_brigadier_rewards where job_id = j.id) as brigadiers,
        (select sum(amount_of_units * cost_per_unit) from db_d_actions where job_id = j.id) as actions_cost,
        (select sum(amount_of_units * overhead_cost_per_unit) from db_d_actions where job_id = j.id) as actions_overhead_cost,
        (select 100 - sum(percents) from db_d_partial_accounts where job_id = j.id) as account_percents_left
      from db_d_jobs j;
